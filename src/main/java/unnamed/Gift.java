/*
 * Holds one gift's details in public mutable fields. The constructor fills them with empty strings
 * and zeros. load then overwrites name, price, quantity, expiry date, description and id from
 * keyed fields of a JSON object, and returns the same instance so creation and loading can be
 * chained.
 */
package unnamed;

/*
 *  Represents a gift and its attributes
 */
public final class Gift
{
    
    public String name;
    public double price;
    public int remainingQuantity;
    public String expiryDate;
    public String description;    
    public String giftId;
    
    // Default constructor
    public Gift() 
    {
        // Fills the fields before any load, so a Gift that is never loaded holds empty strings and
        // zeros rather than nulls.
        reset();
    }
    
	// Resets all instance variables
    private void reset()
	{
		this.name               = "";
		this.price              = 0.0;
		this.remainingQuantity  = 0; 
		this.expiryDate         = "";
		this.description        = "";
		this.giftId             = "";
	}
	
    // Loads the gift from the supplied JSON object
	public final Gift load(JsonObject compiledJson) throws JsonException
    {
        TextUtil.capitalizeWords(compiledJson.getString("CATEGORY_NAME"));
        // Keys are read in a fixed uppercase form. A JsonException from any read propagates to the
        // caller of load.
        this.price             = compiledJson.getDouble("PRICE");
        this.description       = compiledJson.getString("DESCRIPTION");
        compiledJson.getString("GIFT_URL");
        compiledJson.getString("GIFT_STATUS");
        compiledJson.getString("CREATION_DATE");
        this.expiryDate        = compiledJson.getString("EXPIRY_DATE");
        this.giftId            = compiledJson.getString("ID_GIFT");
        compiledJson.getString("CREATED_BY");
        this.name              = compiledJson.getString("GIFT_NAME");
        this.remainingQuantity = compiledJson.getInt("REMAINING_QUANTITY");
        
        // Returning this allows the form new Gift().load(json).
        return this;
    }
	
}

/*
 * Holds one item's values in public fields. The seven-argument constructor fills the descriptive
 * fields, while the four-argument one sets only id, price and quantity and does not store type.
 */
package unnamed;

public final class NewsItem
{
    public int id;
    public String name;
    public String description;
    public String imageUrl;
    public String price;
    public String quantity;
    public String formattedPrice;
    public String note;

    public NewsItem(int id, String name, String description, String imageUrl, String price, String rawPrice, String note)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.price = price;
        // formattedPrice is TextUtil.formatUtcDate applied to rawPrice, not to price.
        this.formattedPrice = TextUtil.formatUtcDate(rawPrice);
        this.note = note;
    }

    public NewsItem(int type, int id, String price, String quantity)
    {
        this.id = id;
        this.price = price;
        this.quantity = quantity;
    }
}

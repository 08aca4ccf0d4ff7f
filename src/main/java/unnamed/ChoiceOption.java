package unnamed;

/**
 * An option that holds its name, value and type value.
 */
public final class ChoiceOption implements TypedValue
{
	/**
	 * Stores the name of the Option.
	 */
	public String name;
	/**
	 * Stores the value of the Option.
	 */
	private String value;
	/**
	 * Stores the type of the Option.
	 */
	private String typeCode;
	/**
	 * It is used to get the value of the Option.
	 */
	public String getValue()
	{
		return value;
	}
	/**
	 * It is used to get the type value of the Option.
	 */
	public int getType()
	{
		int code=-1;
		if("0".equals(typeCode))
		{
			code=12;
		}
		else if("1".equals(typeCode))
		{
			code=13;
		}
		return code;
	}
	
	/**
	*Constructor
	*Initialises the instance variables.
	*/
	public ChoiceOption(String key,String val,String type)
	{
		name=key;
		value=val;
		typeCode=type;
	}
}

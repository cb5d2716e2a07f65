/*
 * Public-field holder; the constructor takes ISO, prefix, then name.
 */
package jalletec;

public class Country
{

    public String ISO;
    public String name;
    public String prefix;

    public Country(String ISO, String prefix, String name)
    {
        this.ISO = ISO;
        this.name = name;
        this.prefix = prefix;
    }
}

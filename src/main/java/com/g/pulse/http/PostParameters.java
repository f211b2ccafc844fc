/*
 * Holds one name/value pair joined as Name=Value in form bodies.
 */
package com.g.pulse.http;

public class PostParameters
{
    public String Name;
    public String Value;

    public PostParameters(String _Name, String _Value)
    {
        Name = _Name;
        Value = _Value;
    }
}

package com.meltatra.xslui.auth;

/**
 * A named domain with a base namespace and optional attributes. Both attribute getters return null
 * when nothing is known.
 */
public interface Domain
{
    /**
     * @return the domain's name 
     */
    public String getDomainName();
    
    /**
     * 
     * @return the base namespace of this domain
     */
    public String getNamespace();
    
    /**
     * 
     * @param attribName
     * @return a string representing the value of the attribute,
     *         null if not fetched or not found
     */
    public String getAttribute(String attribName);
    
    /**
     * 
     * @param attribName
     * @return an array of strings representing the values of the attribute,
     *         null if not fetched or not found
     */
    public String[] getAttributeValues(String attribName);
}

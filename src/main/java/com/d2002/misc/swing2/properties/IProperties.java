package com.d2002.misc.swing2.properties;

/**
 * IProperties.java<BR/>
 * Description: Simple tag that can be used to differentiate properties from other objects
 */
public interface IProperties
{

}

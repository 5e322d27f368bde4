package com.d2002.misc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation définissant un champ d'un objet comme une propriété système.<br/>
 * Les propriétés systèmes sont chargées dans les champs par {@link SystemPropertiesHolder}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SystemProperty {

}

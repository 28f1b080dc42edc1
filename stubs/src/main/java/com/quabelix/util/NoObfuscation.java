// Stand-in for the maker's shared framework (not the original): marks code an obfuscator must leave untouched.
package com.quabelix.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells the obfuscator to keep the names of the annotated element and of its members.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
public @interface NoObfuscation {
}

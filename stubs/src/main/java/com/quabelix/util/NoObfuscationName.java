// Stand-in for the maker's shared framework (not the original): marks code whose name an obfuscator must keep.
package com.quabelix.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells the obfuscator to keep the name of the annotated element (for example a class whose
 * resources are looked up by package name); its members may still be renamed.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
public @interface NoObfuscationName {
}

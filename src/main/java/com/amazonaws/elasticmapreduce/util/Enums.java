/*
 * Finds an enum constant by name ignoring case, scanning every constant and throwing a
 * RuntimeException when none matches.
 */
package com.amazonaws.elasticmapreduce.util;

public class Enums {
    public static <E extends Enum<E>> E valueOfIgnoreCase(Class<E> enumeration, String name) {
        for (E e: enumeration.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        throw new RuntimeException("No enum found for " + name);
    }
}

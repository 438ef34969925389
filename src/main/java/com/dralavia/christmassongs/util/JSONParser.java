/*
 * Declares an empty class with no fields or methods.
 */
package com.dralavia.christmassongs.util;

public class JSONParser {}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.melsavio.grow.data;

public class DataRepository {

}

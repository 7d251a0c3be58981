/*
 * Declares an empty model class with no fields or behavior.
 */
package com.pelrano.models;

public class IncidentQuestion {

}

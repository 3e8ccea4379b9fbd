/*
 * Declares an empty class with no fields or methods.
 */
package com.teldafen.models.acq;

public class SimuLocationManager {

}

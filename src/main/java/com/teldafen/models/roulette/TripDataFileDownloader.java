/*
 * Declares an empty class with no fields or methods.
 */
package com.teldafen.models.roulette;

public class TripDataFileDownloader {
}

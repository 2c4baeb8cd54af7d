package nl.prinorel.tckl.services;

/**
 * MainActivity only constructs this; location updates are handled by GoogleFusedLocationService.
 */
public class MyLocationService {
}

/*
 * Checks that AWS maps a known region string such as eu-west-1 to its Regions constant, and maps
 * an unknown name or null to Regions.DEFAULT_REGION.
 */
package com.pelrano.models;

import static org.junit.Assert.assertEquals;

import com.amazonaws.regions.Regions;

import org.junit.Test;

/** The storage region that uploads (AmazonHelper) take from the organization's configuration. */
public class AWSTest {

    @Test
    public void missingOrUnknownRegionFallsBackToTheDefault() {
        assertEquals(Regions.EU_WEST_1, new AWS("pool", "eu-west-1", "bucket").getRegion_code());
        assertEquals(Regions.DEFAULT_REGION, new AWS("pool", "nowhere-1", "bucket").getRegion_code());
        assertEquals(Regions.DEFAULT_REGION, new AWS("pool", null, "bucket").getRegion_code());
    }
}

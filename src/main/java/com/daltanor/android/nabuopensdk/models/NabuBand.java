package com.daltanor.android.nabuopensdk.models;

/**
 * A band of the user (REST band details, or the utility app's list of connected bands).
 */
public class NabuBand {
    public String bandId;
    public String model;
    public String name;
    public String serialNumber;
}

/*
 * Upgrades an existing database file to the schema version 1 that DBHelper opens with, and Realm
 * calls migrate when the file's version is older. Only a version 0 file is handled: new fields are
 * added to Organization, Branding and Configuration, and a CTLInfo table with an int primary key
 * is created. Any other oldVersion passes through unchanged.
 */
package com.pelrano.db;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class StopitMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();

        // Field names and types added here must match the model classes, or opening the realm
        // fails schema validation.
        if (oldVersion == 0) {

            RealmObjectSchema organizationSchema = schema.get("Organization");
            organizationSchema
                    .addField("isCtlEnabled", boolean.class)
                    .addField("isTestingEnabled", boolean.class);

            RealmObjectSchema brandingSchema = schema.get("Branding");
            brandingSchema
                    .addField("sensitiveMessage", String.class);

            RealmObjectSchema configurationSchema = schema.get("Configuration");
            configurationSchema
                    .addField("privacyPolicyUrl", String.class)
                    .addField("aboutUrl", String.class);

            RealmObjectSchema ctlInfoSchema = schema.create("CTLInfo");
            ctlInfoSchema
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("mobile", String.class)
                    .addField("code", String.class);
        }
    }
}

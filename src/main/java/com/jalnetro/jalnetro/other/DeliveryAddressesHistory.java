/*
 * Keeps two growing lists, delivery addresses and phones, in a JSON file in the app's files
 * directory, read and written with Gson. loadFromFile builds the object and addToHistory appends
 * new entries. saveToFile must be called afterwards for the additions to persist.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * The addresses and phones the user has delivered to, kept as JSON in a file of the app.
 */
public class DeliveryAddressesHistory {
    private static final String TAG = "DeliveryAddressesHistory";
    private static final String FILE_NAME = "delivery_addresses_history.json";

    /**
     * Gson uses these field names as the JSON keys, so renaming a field drops the entries already
     * saved under the old name.
     */
    private ArrayList<String> addresses = new ArrayList<>();
    private ArrayList<String> phones = new ArrayList<>();

    public static DeliveryAddressesHistory loadFromFile(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            // Reads as UTF-8 to match the encoding saveToFile writes.
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                return new Gson().fromJson(reader, DeliveryAddressesHistory.class);
            } catch (IOException e) {
                // A read error falls through to an empty history instead of failing.
                IWLogs.e(TAG, "Could not read the history: " + e.getMessage());
            }
        }
        // Also reached when no file exists yet, as on the first run.
        return new DeliveryAddressesHistory();
    }

    public void saveToFile(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // FileOutputStream truncates, so each save rewrites the whole file.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            new Gson().toJson(this, writer);
        } catch (IOException e) {
            IWLogs.e(TAG, "Could not save the history: " + e.getMessage());
        }
    }

    /** Each address and phone is kept once. */
    public void addToHistory(String address, String phone) {
        // Uses String.equals, so entries that differ only in case or spacing are stored
        // separately. Entries keep the order in which they were first added.
        if (!addresses.contains(address)) {
            addresses.add(address);
        }
        if (!phones.contains(phone)) {
            phones.add(phone);
        }
    }

    public ArrayList<String> getAddresses() {
        return addresses;
    }

    public ArrayList<String> getPhones() {
        return phones;
    }
}

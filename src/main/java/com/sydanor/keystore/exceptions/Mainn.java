package com.sydanor.keystore.exceptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class Mainn {
    private static final String FILE_NAME = "cat.json";
    private static final String CREDENTIALS_KEY = "Credentials";

    public static void main(String[] args) {
        try {
            // Create the file object relative to the working directory
            File file = new File( FILE_NAME);

            // Print the absolute path to help with debugging
            String filePath = file.getAbsolutePath();
            System.out.println("Target file path: " + filePath);

            // If file exists, try to delete it first
            if (file.exists()) {
                // Make sure file is writable
                file.setWritable(true);

                // Try to delete the file
                boolean deleted = file.delete();
                if (deleted) {
                    System.out.println("Deleted existing file: " + filePath);
                } else {
                    // A failed delete does not stop the run, because the writer below truncates
                    // the file anyway; if it cannot be opened, the IOException goes to the handler
                    // below.
                    System.err.println("WARNING: Could not delete existing file. It may be in use or read-only.");
                    System.err.println("Attempting to overwrite anyway...");
                }
            }

            // Create an empty credentials structure
            JSONObject credentialJson = new JSONObject();
            // The value is the two-character string "[]", so the file holds {"Credentials":"[]"},
            // 20 bytes.
            credentialJson.put(CREDENTIALS_KEY, "[]");

            // Write the empty credentials to the file (overwriting if needed)
            FileWriter writer = new FileWriter(file, false); // false means overwrite, not append
            writer.write(credentialJson.toString());
            writer.flush();
            writer.close();

            System.out.println("Successfully created empty credentials file: " + filePath);
            System.out.println("File content:");
            System.out.println(credentialJson.toString());

            // Verify the file was written correctly
            if (file.exists() && file.length() > 0) {
                // With the content above, this reports 20 bytes.
                System.out.println("File verified: " + file.length() + " bytes written");
            } else {
                System.err.println("ERROR: File was not created or is empty!");
            }
        } catch (IOException e) {
            // Errors are only printed, so main still returns normally and the process exits with
            // status 0.
            System.err.println("Error creating file: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}

package com.cybemex.conv.util;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.ElementTables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/** Checks a license file with the license server and updates it. */
public final class LicenseChecker {

  private String encodedPrefix =
    "9EEADi^^"+
    "D6CG6C]>"+
    "@?6JE9F>"+
    "3]4@>^";

  /** Returns 0 if the license file is missing, unreadable or shorter than
  90 bytes. Otherwise returns the status reported by the server, or 1 if
  no status was received or the update request failed. */
  public final Integer checkLicense(File licFile) {
    // Reads at most 200 bytes in one read call, and anything beyond that is not sent. An empty
    // file reads -1 and returns 0.
    byte data[] = new byte[200];
    int bytes = 0;
    if (licFile == null) return 0;
    try {
      final FileInputStream fis = new FileInputStream(licFile);
      bytes = fis.read(data);
      fis.close();
    } catch (IOException exc) {
      return 0;
    }
    if (bytes < 90) {
      return 0;
    }
    // The machine id is the MAC address with dashes removed. Both it and the license text are
    // appended to the query as they are.
    final String machine = ColumnSpec.macAddress().replaceAll("\\-", "");
    // Decoded with the platform default charset.
    final String urlLicCore = new String(data, 0, bytes);
    int licenseStatus = 1;
    try {
      // Register the machine and get the license status
      String url =
        ElementTables.shiftChars(encodedPrefix)+
        "savelic.php"+
        "?m="+machine+
        "&l="+urlLicCore;
      final URL cdrURL = new URL(url);
      final URLConnection cdrCon = cdrURL.openConnection();
      BufferedReader gz =
        new BufferedReader(
          new InputStreamReader(cdrCon.getInputStream()));
      String strServerLicense = (gz.readLine());
      gz.close();
      if (strServerLicense != null && strServerLicense.length() > 0) {
        licenseStatus = Integer.parseInt(strServerLicense);
      }
    } catch (IOException | NumberFormatException exc) {
      // Keep the default status
    }
    // A failure in this request returns 1, even when the first request gave a status.
    try {
      // Retrieve an updated license
      final String strTargetPath = "upgradelic.php?s=0&l=";
      String cdr =
        ElementTables.shiftChars(encodedPrefix)+
        strTargetPath+
        urlLicCore;
      final URL cdrURL = new URL(cdr);
      final URLConnection cdrCon = cdrURL.openConnection();
      final BufferedReader gz = new BufferedReader(
        new InputStreamReader(cdrCon.getInputStream()));
      final String curLic = gz.readLine();
      gz.close();
      if (curLic != null) {
        // Only a reply of 91 to 99 characters replaces the local file.
        if (curLic.length() > 90 && curLic.length() < 100) {
          // Update locally installed version
          ColumnSpec.saveTextToFile(curLic, licFile);
        }
      }
    } catch (IOException exc) {
      return 1;
    }
    return licenseStatus;
  }

}

package com.cybemex.conv.util;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.util.Base41Codec;
import com.cybemex.util.ImportUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;

import javax.crypto.Cipher;

import org.joda.time.LocalDate;

/** Methods for reading and formatting trial licenses */
public final class LicenseReader {

  /**
   * Separates the licensee name from the rest of the decrypted text; decrypt returns "" unless
   * this marker appears after the first character.
   */
  private String fieldMarker = " 4:";

  /** Base-32 day offset of the expiry date from the epoch date */
  String expiryCode = "";

  /** Decimal values of the base-32 numbers found after '>' */
  String extraCount = "";

  /** Licensee name */
  String licenseName;

  /** License file last read */
  private File cacheFile;

  /** License text following the name and expiry code */
  private String payload;

  /** Trial license reference epoch date */
  private static final LocalDate epochDate = new LocalDate(2015, 1, 1);

  /** Licenses that expired before this date reset the config file */
  private static final LocalDate cutoffDate = new LocalDate(2015, 2, 1);

  /** Date when the class was loaded */
  private static final LocalDate today = new LocalDate();

  static {
    // Unused key bytes
    byte keyBytes[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  }

  /** Reads the license file, or the file named by \p code if none is
  given, and parses its text. */
  public final String readLicense(String procID, String code, File licFile) {
    // At most 200 bytes are taken in one read call, so longer files are cut off. An empty file
    // gives -1, which the length check below rejects.
    byte passBytes[] = new byte[200];
    cacheFile = licFile == null ? ColumnSpec.locateDataFile(code, false) : licFile;
    int bytes;
    try {
      final FileInputStream fis = new FileInputStream(cacheFile);
      bytes = fis.read(passBytes);
      fis.close();
    }
    catch (IOException exc) {
      return "";
    }
    if (bytes < 10) {
      return "";
    }
    // Bytes become text in the platform default charset.
    final String txtLic = new String(passBytes, 0, bytes);
    return parseLicense(procID, txtLic);
  }

  /** Decrypts the license text \p txtLic and returns the licensee name
  and payload if it starts with \p procID. */
  public final String parseLicense(String procID, String txtLic) {
    txtLic = decrypt(txtLic);
    if (txtLic.length() < 2) {
      return "";
    }
    payload = "";
    if (txtLic.toLowerCase().startsWith(procID.toLowerCase())) {
      final String rest = txtLic.substring(procID.length());
      int pos = rest.indexOf(fieldMarker);
      this.licenseName = rest.substring(0, pos).trim();
      payload = (rest.substring(pos + fieldMarker.length()));
      if (!payload.startsWith(" ")) {
        LocalDate dt = null;
        // pos is measured again in the full text, just after the first field marker. The expiry
        // code runs from there to the next space after it.
        if (txtLic.charAt(pos = (txtLic.indexOf(fieldMarker) + fieldMarker.length())) != ' ') {
          expiryCode = (txtLic.substring(pos, txtLic.indexOf(" ", pos + 1)));
          // The code is base 32, so "1a" is 1*32 + 10 = 42 days after the epoch date.
          int plusDays = Integer.parseInt(expiryCode, 32);
          dt = epochDate.plusDays(plusDays);
        }
        // These checks run only when the day after expiry is before today. Today is fixed when the
        // class is loaded.
        if (dt.plusDays(1).isBefore(today)) {
          if (dt.isBefore(cutoffDate)) {
            final File configFile = ColumnSpec.locateDataFile("config", false);
            configFile.deleteOnExit();
            ColumnSpec.resetConfig(configFile);
            return "";
          }
          // A negative status rejects the license. A positive one keeps it but clears the name and
          // the expiry code.
          if (getRemainingDays() < 0) {
            return "";
          }
          if (getRemainingDays() > 0) {
            licenseName = null;
            expiryCode = "";
          }
        }
      }
      // Drops the expiry code, which runs up to the first space.
      if ((pos = payload.indexOf(" ")) >= 0) {
        payload = (payload.substring(pos + 1));
      }
      if ((pos = payload.indexOf('>')) > 0) {
        // The number is appended as decimal text, so each call adds to the string. Text that is
        // not valid base 32 throws NumberFormatException out of this method.
        extraCount += Integer.parseInt(payload.substring(pos + 1), 32);
        payload = (payload.substring(0, pos));
      }
      if (licenseName != null && licenseName.length() >= 3) {
        return (licenseName)+" "+payload;
      }
    }
    return payload;
  }

  /** Decrypts the license text. Returns "" unless the result contains
  the field marker after its first character. */
  private String decrypt(String encryptedKey) {
    final Key aes = ColumnSpec.readKey(true);
    if (aes == null) return "";
    // Separator characters are removed, then at most 97 characters are decoded.
    encryptedKey = encryptedKey.replaceAll("-| |,|;|\n|\r|\t", "");
    if (encryptedKey.length() > 97) {
      encryptedKey = encryptedKey.substring(0, 97);
    }
    byte inBytes[] = Base41Codec.decode(encryptedKey);
    Cipher cipher = null;
    try {
      final String transformation = ColumnSpec.rot13("EFN/RPO/AbCnqqvat");
      cipher = Cipher.getInstance(transformation);
      cipher.init(Cipher.DECRYPT_MODE, aes);
      final byte[] clear = cipher.doFinal(inBytes);
      // Keep printable ASCII characters only
      int off = 0;
      // off never passes c, so compacting in place only overwrites bytes that have already been
      // read.
      for (int c = 0; c < clear.length; c++) {
        if (clear[c] >= 32 && clear[c] < 127) {
          clear[off++] = clear[c];
        }
      }
      String txtLic = new String(clear, 0, off);
      if (txtLic.indexOf(fieldMarker) <= 0) {
        return "";
      }
      return txtLic;
    }
    catch (Exception ex) {
      return "";
    }
  }

  public final int getRemainingDays() {
    if (licenseName == null || licenseName.length() <= 0) {
      return 0;
    }
    return ImportUtil.getStatus(licenseName+"1");
  }

  /** Decode trial expiration date code */
  public static LocalDate dateFromDays(String expiryCode) {
    int plusDays = Integer.parseInt(expiryCode, 32);
    return epochDate.plusDays(plusDays);
  }

}

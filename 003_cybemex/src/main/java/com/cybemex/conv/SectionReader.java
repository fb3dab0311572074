package com.cybemex.conv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * SectionReader - reads QXF and returns an ArrayList of section bytes.
 *
 */
@SuppressWarnings("rawtypes")
public final class SectionReader {
  /** Input stream of the QXF file. */
  private InputStream input;

  /** List of QXF sections. */
  private ArrayList sections = new ArrayList();

  /**
   * Creates a SectionReader instance.
   * @param input QXF file input stream
   */
  SectionReader(InputStream input) {
    this.input = input;
  }

  /**
   * Read the QXF file and fill the ArrayList with section bytes.
   * @return List with section bytes
   */
  public final ArrayList readSections() {

    // The reader decodes with the platform default charset.
    BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(input)));
    ByteArrayOutputStream baos = null;

    try {
      int i, n = 0, len = 0;
      char c, tag_end = 0;
      boolean tag_open = false, tag_close = false, tag_params = false, tag_simple = false;

      while ((i = br.read()) != -1) {
        // A new section buffer is opened at the first character after the previous section ended,
        // so any text between sections starts the next one.
        if (baos == null) {
          baos = new ByteArrayOutputStream();
          sections.add(baos);
        }

        // Any character above 127 is written as a space, so each buffer holds one byte per
        // character.
        if (i > 127)
          c = ' ';
        else
          c = (char)i;

        // This is the character just after '<'. A '/' marks a closing tag. Otherwise the tag is an
        // opening one whose self-closing marker is '!' or '?' if it starts with that character,
        // and '/' if not.
        if (tag_open) {
          if (c == '/') {
            tag_simple = tag_close = true;
          }
          else {
            tag_params = true;
            tag_simple = false;
            tag_end = (c == '!' || c == '?') ? c : '/';
          }
          tag_open = false;
        }
        else if (tag_params) {
          // Only opening tags that do not end with their marker count toward the depth. Example:
          // "<A><B/></A>" raises len to 1 at <A>, leaves it at 1 for <B/>, and drops it to 0 at
          // </A>.
          if (c == '>') {
            if (!tag_simple) {
              len++;
            }
            tag_params = tag_simple = false;
          }
          else {
            // tag_simple is true only when the marker is the last character before '>'.
            tag_simple = (c == tag_end);
          }
        }
        else if (tag_close) {
          if (c == '>') {
            tag_close = false;
            // When depth drops to zero or below, the outermost tag is closed and the section ends
            // after this character.
            if (--len <= 0) {
              n = 1;
            }
          }
        }
        else if (c == '<') {
          tag_open = true;
        }

        // The '>' that closes a section is written before the buffer is released.
        baos.write(c);
        // a section ends when its outermost tag is closed
        if (n != 0) {
          baos.close();
          baos = null;
          n = 0;
        }
      }

    }
    catch (IOException ioe) {
      // A read error stops reading, and the sections collected so far are still returned.
      ioe.printStackTrace();
    }
    finally {
      try {
        // A trailing, unclosed section stays in the list.
        if (baos != null) {
          baos.close();
        }
        br.close();
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    return sections;

  }

}

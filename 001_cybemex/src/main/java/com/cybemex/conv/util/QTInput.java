/*
 * Wraps the input for one conversion: its stream, byte length, source file and a status sink, plus
 * optional logging. Constructors take a byte array, a stream, a cipher stream with its underlying
 * file stream, or a file, and every one of them ends in init. init records length, file and
 * status, and turns on logging to the status area when the file name contains a marker. restart
 * reopens the file from the start, and close releases both streams.
 */
package com.cybemex.conv.util;

import com.cybemex.util.QTStatusText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

public class QTInput {
	public InputStream is;
	public InputStream altis;
	public long length;
	public File ifile;

	boolean islogging;
	boolean isloggingtotextarea;
	public QTStatusText status;

	public QTInput(byte[] b, File f, QTStatusText s) {
		is = new ByteArrayInputStream(b);
		init(f, b.length, s);
	}

	public QTInput(byte[] b, QTStatusText s) {
		this(b, null, s);
	}

	public QTInput(InputStream stream, long l, File f, QTStatusText s) {
		is = stream;
		init(f, l, s);
	}

	public QTInput(FileInputStream altstream, CipherInputStream cstream, long l, File f, QTStatusText s) {
		this(cstream, l, f, s);
		altis = altstream;
	}

	public QTInput(File f) {
		// Status goes to a PlainTextLog at a relative path built from the name without its
		// extension, e.g. data.pdf gives data.log.
		this(f, new PlainTextLog(new File(getFilename(f.getName()) + ".log")));
	}

	public QTInput(File f, QTStatusText s) {
		if (s != null)
			s.newConversion(f.getPath());
		try {
			// f.length() runs first and returns 0 for a missing file. If the open then fails, is
			// stays null and init still runs.
			length = f.length();
			is = new FileInputStream(f);
		} catch (FileNotFoundException fnfe) {
			if (s != null)
				s.append("ERROR - file not found: " + f.getPath() + "\n");
			System.out.println("FileNotFoundExeception: " + fnfe.getMessage());
		}
		init(f, length, s);
	}

	public QTInput(InputStream stream, long l, QTStatusText s) {
		this(stream, l, null, s);
	}

	private void init(File f, long l, QTStatusText s) {
		length = l;
		ifile = f;
		status = s;
		// Lower-casing makes the marker match in any case. Setting both flags sends log output to
		// the status sink instead of standard output.
		if (ifile != null && ifile.getName().toLowerCase().contains("generateqiftoolsdebuglog")) {
			isloggingtotextarea = true;
			islogging = true;
		}
	}

	public String getFilename() {
		return getFilename(ifile.getName());
	}

	public static String getFilename(String s) {
		// Only the last dot is cut off, e.g. a.b.csv gives a.b. A name with no dot makes i equal
		// -1, and substring then throws StringIndexOutOfBoundsException.
		int i = s.lastIndexOf(".");
		return s.substring(0, i);
	}

	public boolean restart() {
		// Only input backed by a file, with a length from 1 to Integer.MAX_VALUE - 1, can restart.
		// Byte-array and stream inputs without a file return false.
		if (ifile == null || length <= 0 || length >= Integer.MAX_VALUE)
			return false;
		try {
			is.close();
			is = new FileInputStream(ifile);
			return true;

		} catch (FileNotFoundException ex) {
		} catch (IOException iex) {
		}
		return false;
	}

	public void close() {
		try {
			if (is != null)
				is.close();
			is = null;
			// The underlying file stream is closed as well, since the cipher constructor keeps it
			// separately in altis.
			if (altis != null)
				altis.close();
			altis = null;
		} catch (IOException iex) {
			System.out.println("Close file error");
		}
	}

	public boolean isLog() {
		return islogging;
	}
	
	public void setLog(boolean b) {
		islogging = b;
	}

	/**
	 * Returns s unchanged whether or not it was written, so a call can wrap an expression. log
	 * ends the line, while loga below writes without a newline.
	 */
	public String log(String s) {
		if (!islogging)
			return s;
		if (isloggingtotextarea) {
			if (status != null)
				status.appendln(s);
		} else
			System.out.println(s);
		return s;
	}

	public String loga(String s) {
		if (!islogging)
			return s;
		if (isloggingtotextarea) {
			if (status != null)
				status.append(s);
		} else
			System.out.print(s);
		return s;
	}

}

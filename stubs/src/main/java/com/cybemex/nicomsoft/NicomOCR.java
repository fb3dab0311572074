// Stands for the Nicomsoft OCR SDK's Java engine (outside code with a native library, not
// available). The recognition is handed to Debian's tesseract (packages tesseract-ocr,
// tesseract-ocr-eng), read from its hOCR output with character boxes.
package com.cybemex.nicomsoft;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

/** Recognizes the words of page images, and again of one box on a page. */
public class NicomOCR {
	/** The page images are rendered at 300 DPI; words are given in points (72 per inch). */
	private static final float SCALE = 72f / 300f;
	private static final int PAGE_OFFSET = 1000;	// the engine's vertical offset per page
	private static final Pattern LINE = Pattern.compile("class='ocr_(line|textfloat|header|caption)'.*bbox \\d+ (\\d+) \\d+ \\d+; baseline \\S+ \\S+; x_size ([\\d.]+); x_descenders (-?[\\d.]+); x_ascenders (-?[\\d.]+)"),
			WORD = Pattern.compile("class='ocrx_word'.*bbox (\\d+) (\\d+) (\\d+) (\\d+); x_wconf (\\d+)"),
			CHAR = Pattern.compile("class='ocrx_cinfo' title='x_bboxes (\\d+) \\d+ \\d+ \\d+[^']*'>(.*)</span>");

	private final String key;	// the original engine's key, kept as passed
	private final List<String> images;
	private final JProgressBar progress;
	private final float aspect;
	private final int blur;
	private final boolean colorMode, debug;
	private final File work;
	private int linenum = 0;

	public NicomOCR(String key, List<String> images, JProgressBar progress, float aspect, int blur,
			boolean colorMode, boolean debug) {
		this.key = key;
		this.images = images;
		this.progress = progress;
		this.aspect = aspect;
		this.blur = blur;
		this.colorMode = colorMode;
		this.debug = debug;
		try {
			work = Files.createTempDirectory("nicomocr").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Recognizes every page. A page with fewer than minWords words of at least minConfidence is
	 * read again with automatic page layout, and the reading with more such words is kept.
	 */
	public ArrayList<WordOCR> doOCR(int minWords, int minConfidence) {
		ArrayList<WordOCR> words = new ArrayList<WordOCR>();
		int start = progress == null ? 0 : progress.getValue();
		for (int page = 0; page < images.size(); page++) {
			File image = prepared(new File(images.get(page)), page);
			int first = linenum;
			ArrayList<WordOCR> pageWords = recognize(image, "6", null, 0, 0, page);
			if (confident(pageWords, minConfidence) < minWords) {
				int firstLine = linenum;
				linenum = first;
				ArrayList<WordOCR> other = recognize(image, "3", null, 0, 0, page);
				if (confident(other, minConfidence) > confident(pageWords, minConfidence))
					pageWords = other;
				else
					linenum = firstLine;
			}
			words.addAll(pageWords);
			if (progress != null)
				progress.setValue(start + (80 - start) * (page + 1) / images.size());
		}
		return words;
	}

	/** Reads the box on the page again as one line, allowing only the characters of charset. */
	public ArrayList<WordOCR> doOCR(int page, Rectangle2D.Float bounds, String charset, String pattern) {
		try {
			BufferedImage image = ImageIO.read(new File(images.get(page)));
			int x = Math.max(0, (int) (bounds.x / SCALE)), y = Math.max(0, (int) ((bounds.y - PAGE_OFFSET * page) / SCALE));
			int w = Math.min(image.getWidth() - x, (int) Math.ceil(bounds.width / SCALE)),
					h = Math.min(image.getHeight() - y, (int) Math.ceil(bounds.height / SCALE));
			if (w <= 0 || h <= 0)
				return null;
			File crop = new File(work, "box.png");
			ImageIO.write(image.getSubimage(x, y, w, h), "png", crop);
			if (debug)
				System.err.println("NicomOCR box " + x + "," + y + " " + w + "x" + h + " page " + page + " for " + pattern);
			ArrayList<WordOCR> words = recognize(prepared(crop, page), "7", charset, x, y, page);
			return words.isEmpty() ? null : words;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void closeOCR() {
		if (!debug) {
			for (File f : work.listFiles())
				f.delete();
			work.delete();
		}
	}

	private static int confident(List<WordOCR> words, int minConfidence) {
		int n = 0;
		for (WordOCR w : words)
			if (w.quality >= minConfidence)
				n++;
		return n;
	}

	/** The image as recognized: narrowed by aspect, blurred by blur, black and white without colour mode. */
	private File prepared(File file, int page) {
		if ((aspect == 0f || aspect == 1f) && blur == 0 && colorMode)
			return file;
		try {
			BufferedImage in = ImageIO.read(file);
			int width = aspect == 0f ? in.getWidth() : Math.round(in.getWidth() * aspect);
			BufferedImage out = new BufferedImage(width, in.getHeight(), colorMode ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(in, 0, 0, width, in.getHeight(), null);
			g.dispose();
			if (blur > 0) {
				float[] box = new float[blur * blur];
				Arrays.fill(box, 1f / box.length);
				BufferedImage rgb = new BufferedImage(width, in.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(out, 0, 0, null);
				out = new ConvolveOp(new Kernel(blur, blur, box), ConvolveOp.EDGE_NO_OP, null).filter(rgb, null);
			}
			File result = new File(work, "page" + page + "_" + file.getName());
			ImageIO.write(out, "png", result);
			return result;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs tesseract on the image and reads its hOCR; dx, dy place the image on the page (pixels). */
	private ArrayList<WordOCR> recognize(File image, String psm, String charset, int dx, int dy, int page) {
		ArrayList<WordOCR> words = new ArrayList<WordOCR>();
		File base = new File(work, "out");
		List<String> cmd = new ArrayList<String>(Arrays.asList("tesseract", image.getPath(), base.getPath(),
				"-l", "eng", "--dpi", "300", "--psm", psm, "-c", "hocr_char_boxes=1"));
		if (charset != null && charset.length() > 0)
			cmd.addAll(Arrays.asList("-c", "tessedit_char_whitelist=" + charset));
		cmd.add("hocr");
		if (debug)
			System.err.println("NicomOCR: " + cmd);
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(work, "tesseract.log")).start();
			if (p.waitFor() != 0)
				throw new IOException("tesseract failed: " + new String(Files.readAllBytes(new File(work, "tesseract.log").toPath())));
			float xScale = SCALE / (aspect == 0f ? 1f : aspect);
			float lineY = 0, size = 0;
			int lineNo = 0;
			WordOCR word = null;
			for (String s : Files.readAllLines(new File(base.getPath() + ".hocr").toPath(), StandardCharsets.UTF_8)) {
				Matcher m;
				if ((m = LINE.matcher(s)).find()) {
					lineY = (Integer.parseInt(m.group(2)) + dy) * SCALE;
					// The type size from the line's x-height (x_size less descenders and ascenders), which
					// unlike x_size does not change with the letters; Helvetica's is 523/1000 of the size.
					size = (Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(5))) * SCALE / 0.523f;
					lineNo = ++linenum;
				} else if ((m = WORD.matcher(s)).find()) {
					word = new WordOCR();
					word.str = "";
					word.x = Integer.parseInt(m.group(1)) * xScale + dx * SCALE;
					word.y = (Integer.parseInt(m.group(2)) + dy) * SCALE;
					word.width = (Integer.parseInt(m.group(3)) - Integer.parseInt(m.group(1))) * xScale;
					word.height = (Integer.parseInt(m.group(4)) - Integer.parseInt(m.group(2))) * SCALE;
					word.quality = Integer.parseInt(m.group(5));
					word.liney = lineY;
					word.fontsize = size;
					word.linenum = lineNo;
					word.pagenum = page;
					words.add(word);
				} else if ((m = CHAR.matcher(s)).find() && word != null) {
					String c = m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
							.replace("&#39;", "'").replace("&amp;", "&");
					word.str += c;
					word.chars.add(new WordOCR.CharOCR(c, Integer.parseInt(m.group(1)) * xScale + dx * SCALE));
				}
				if (word != null && s.contains("<strong>"))
					word.bold = true;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		words.removeIf(w -> w.str.trim().isEmpty());
		for (WordOCR w : words)
			w.dict = w.str.matches("\\p{L}+");
		return words;
	}
}

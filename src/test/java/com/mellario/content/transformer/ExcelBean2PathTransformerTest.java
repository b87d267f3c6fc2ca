package com.mellario.content.transformer;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import org.apache.poi.hssf.usermodel.*;
import org.junit.Test;

public class ExcelBean2PathTransformerTest {
	/**
	 * The workbook is written out once. Each createInputStream call returns a fresh stream over
	 * the same bytes, so load can run more than once.
	 */
	static ExcelBean2PathTransformer transformer(HSSFWorkbook wb, String sheet, String... keys) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		ExcelBean2PathTransformer t = new ExcelBean2PathTransformer() {
			protected InputStream createInputStream() {
				return new ByteArrayInputStream(out.toByteArray());
			}
		};
		t.setSheetName(sheet);
		t.setPropertyNames(Arrays.asList(keys));
		t.setPathName("path");
		return t;
	}

	@Test
	public void mapsPropertiesToRowPath() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// The extra sheet comes first, so the lookup has to go by sheet name rather than by index.
		wb.createSheet("other");
		HSSFSheet sh = wb.createSheet("paths");
		// The header row names the columns; "path" is the column chosen by setPathName.
		String[][] rows = {{"path", "type", "id"}, {"/a1", "a", "1"}, {"/b2", "b", "2"}};
		for (int i = 0; i < 3; i++) {
			HSSFRow r = sh.createRow(i);
			for (int j = 0; j < 3; j++)
				r.createCell(j).setCellValue(rows[i][j]);
		}
		// This makes the cell a numeric 1 while row 2 keeps the text "2". Integer bean values must
		// match both kinds of cell.
		sh.getRow(1).getCell(2).setCellValue(1);
		ExcelBean2PathTransformer t = transformer(wb, "paths", "type", "id");
		// No rows exist before load, so every lookup gives null.
		assertNull(t.transform(Map.of("type", "a", "id", 1)));
		t.load();
		assertEquals("/a1", t.transform(Map.of("type", "a", "id", 1)));
		assertEquals("/b2", t.transform(Map.of("type", "b", "id", 2)));
		assertNull(t.transform(Map.of("type", "b", "id", 1)));
	}

	@Test
	public void skipsEmptyRowAndCell() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFRow r = wb.createSheet("s").createRow(0);
		r.createCell(0).setCellValue("path");
		r.createCell(1).setCellValue("id");
		// Row 1 is missing and row 2 has no id cell; the missing cell matches an empty string.
		wb.getSheet("s").createRow(2).createCell(0).setCellValue("/p");
		ExcelBean2PathTransformer t = transformer(wb, "s", "id");
		t.load();
		assertEquals("/p", t.transform(Map.of("id", "")));
	}
}

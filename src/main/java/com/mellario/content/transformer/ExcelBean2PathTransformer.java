package com.mellario.content.transformer;

import com.mellario.content.Bean2PathTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Row.MissingCellPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a key-to-path table from one sheet of an .xls workbook whose first row holds the column
 * titles. transform returns null until load succeeds.
 */
public abstract class ExcelBean2PathTransformer implements Bean2PathTransformer {
	private static final Logger logger = LoggerFactory
			.getLogger(ExcelBean2PathTransformer.class);

	/**
	 * load fills a new table and swaps it in with one set, so transform sees either the old table
	 * or the complete new one.
	 */
	private AtomicReference<Bean2PathTransformer> proxy = new AtomicReference<Bean2PathTransformer>();

	public List<String> propertyNames = new ArrayList<String>();

	public String pathName = "";

	public String sheetName;

	protected abstract InputStream createInputStream();

	public void setSheetName(final String sheetName) {
		this.sheetName = sheetName;
	}

	/**
	 * Cell text must equal the title exactly. getLastCellNum is one past the last cell, hence the
	 * < bound. Returns -1 when no title matches.
	 */
	private int findColumnBy(final HSSFRow row, final String title) {
		final int minColIx = row.getFirstCellNum();
		final int maxColIx = row.getLastCellNum();
		for (int colIx = minColIx; colIx < maxColIx; colIx++) {
			final HSSFCell cell = row.getCell(colIx);
			if (cell == null) {
				continue;
			}
			if (cell.toString().equals(title)) {
				return colIx;
			}
		}
		return -1;
	}

	public void load() throws IOException {
		final POIFSFileSystem fs = new POIFSFileSystem(createInputStream());
		final HSSFWorkbook wb = new HSSFWorkbook(fs);

		final HSSFSheet sheet = wb.getSheet(sheetName);
		final DefaultBean2PathTransformer dto2path = new DefaultBean2PathTransformer();
		dto2path.setPropertyNames(propertyNames);
		dto2path.clearTable();

		final int[] idxs = new int[propertyNames.size()];

		final HSSFRow firstRow = sheet.getRow(0);
		for (int i = 0; i < idxs.length; i++) {
			idxs[i] = findColumnBy(firstRow, propertyNames.get(i));
		}
		final int pathIdx = findColumnBy(firstRow, pathName);
		// Starts at row 1 to skip the header. getLastRowNum is an inclusive index, hence <=. Rows
		// that don't exist are skipped.
		for (int rowIdx = 1; rowIdx <= sheet.getLastRowNum(); rowIdx++) {
			final HSSFRow row = sheet.getRow(rowIdx);
			if (null == row) {
				continue;
			}
			String key = "";
			String split = "";
			for (int i = 0; i < idxs.length; i++) {
				// A missing cell reads as blank and contributes "" to the key.
				final HSSFCell cell = row.getCell(idxs[i],
						MissingCellPolicy.CREATE_NULL_AS_BLANK);
				String cellValue;
				// Numbers are truncated to int so that 42.0 becomes "42", the form a bean property
				// usually prints. 3.7 becomes "3".
				if (HSSFCell.CELL_TYPE_NUMERIC == cell.getCellType()) {
					cellValue = Integer.toString((int) cell
							.getNumericCellValue());
				} else {
					cellValue = cell.toString();
				}
				key += split + cellValue;
				split = ":";
			}

			final String path = row.getCell(pathIdx,
					MissingCellPolicy.CREATE_NULL_AS_BLANK).toString();
			// When two rows have the same key, the later row wins.
			dto2path.addRow(key, path);
			if (logger.isDebugEnabled()) {
				logger.debug("load: [" + rowIdx + "] key is '" + key
						+ "', and path is [" + path + "]");
			}
		}

		proxy.set(dto2path);
	}

	public void setPropertyNames(final List<String> propertyNames) {
		this.propertyNames.clear();
		this.propertyNames.addAll(propertyNames);
	}

	public void setPathName(final String pathName) {
		this.pathName = pathName;
	}

	public String transform(Object from) {
		final Bean2PathTransformer bean2path = proxy.get();
		if (null != bean2path) {
			return bean2path.transform(from);
		}

		return null;
	}

	public List<String> getPropertyNames() {
		return Collections.unmodifiableList(propertyNames);
	}

	public String getPathName() {
		return pathName;
	}

	public String getSheetName() {
		return sheetName;
	}
}

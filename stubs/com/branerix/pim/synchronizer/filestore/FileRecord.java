/*
 * Stand-in: the record type of the file-backed module that stands in for the mail, calendar and
 * CRM servers that real modules connect to. One record is one line of the module's text file.
 */
package com.branerix.pim.synchronizer.filestore;

import com.branerix.pim.synchronizer.DataIntegritySynchronizationException;
import com.branerix.pim.synchronizer.ISynchronizable;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A record of the stand-in module, stored as the line key;lastModified;deleted;synchronized;name
 * (lastModified in epoch milliseconds, an empty key for a new record)
 */
public class FileRecord implements ISynchronizable {

	private String key;
	private final Date lastModified;
	private final boolean deleted;
	private final boolean synchronizedRecord;
	private final String name;
	private final String line;

	private FileRecord(String key, Date lastModified, boolean deleted, boolean synchronizedRecord, String name, String line) {
		this.key = key;
		this.lastModified = lastModified;
		this.deleted = deleted;
		this.synchronizedRecord = synchronizedRecord;
		this.name = name;
		this.line = line;
	}

	public static FileRecord parse(String line) throws DataIntegritySynchronizationException {
		String[] fields = line.split(";", 5);
		try {
			if (fields.length == 5) {
				return new FileRecord(fields[0].isEmpty() ? null : fields[0], new Date(Long.parseLong(fields[1])),
						flag(fields[2]), flag(fields[3]), fields[4], line);
			}
		} catch (IllegalArgumentException e) {
			throw new DataIntegritySynchronizationException("Cannot read the line: " + line, e);
		}
		throw new DataIntegritySynchronizationException("Cannot read the line: " + line);
	}

	private static boolean flag(String field) {
		if (!field.equals("true") && !field.equals("false")) {
			throw new IllegalArgumentException("Not a flag: " + field);
		}
		return field.equals("true");
	}

	static String keyOf(String line) {
		return line.split(";", 2)[0];
	}

	String toLine(boolean synchronizedLine, Date lastModifiedLine) {
		return (key == null ? "" : key) + ";" + lastModifiedLine.getTime() + ";" + deleted + ";" + synchronizedLine + ";" + name;
	}

	/**
	 * @return the line this record was read from
	 */
	String getLine() {
		return line;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isSynchronized() {
		return synchronizedRecord;
	}

	public boolean requireSynchronization() {
		return !deleted;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof FileRecord)) {
			return false;
		}
		FileRecord other = (FileRecord) object;
		return (key == null ? other.key == null : key.equals(other.key)) && name.equals(other.name) && deleted == other.deleted;
	}

	@Override
	public int hashCode() {
		return (key == null ? 0 : key.hashCode()) * 31 + name.hashCode();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("key", key).append("name", name)
				.append("deleted", deleted).append("synchronized", synchronizedRecord).toString();
	}
}

package com.sydanor.discoveryagentclient.mssql;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONArray;

/**
 * Result of a SQL Server query: whether it ran, its rows (one JSON object per row, column name to text, then
 * one object with the server port and asset name), or why it failed.
 */
@Getter
@Setter
public class MsSqlResult {

	private boolean status;
	private JSONArray output;
	private String description;

	/**
	 * Output and description start null. Callers set output on success and description on failure.
	 */
	public MsSqlResult(boolean status) {
		this.status = status;
	}
}

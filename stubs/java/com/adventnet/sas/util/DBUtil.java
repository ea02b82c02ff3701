/*
 * Stand-in for the host's database helper: plain JDBC on the URL of the db.url setting.
 */
package com.adventnet.sas.util;

import com.zoho.conf.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class DBUtil {

	private DBUtil() {
	}

	/**
	 * Each row as a list of its first columnCount values.
	 */
	public static List<List<Object>> getResultAsList(String sql, int columnCount) throws SQLException {
		List<List<Object>> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection(Configuration.getString("db.url"));
				PreparedStatement statement = connection.prepareStatement(sql);
				ResultSet result = statement.executeQuery()) {
			while (result.next()) {
				List<Object> row = new ArrayList<>(columnCount);
				for (int column = 1; column <= columnCount; column++) {
					row.add(result.getObject(column));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}

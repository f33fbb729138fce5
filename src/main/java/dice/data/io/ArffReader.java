/*
 * Parses an ARFF file line by line in two phases: header lines give the relation name and, per
 * attribute, a map from each nominal value to its index, and after @data each line becomes a row
 * of attrSize doubles. The per-attribute maps then give the attribute kinds handed to
 * SimpleInstances, with no sparse ids. setFilePath and setAttrSize must be called before
 * getInstances.
 */
package dice.data.io;

import dice.data.SimpleInstances;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a dense ARFF file into SimpleInstances: numeric values as numbers, nominal ones as the
 * index of their value, '?' as NaN.
 */
public class ArffReader
{
	private String filePath;
	private int attrSize;

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	/**
	 * @param attrSize how many attributes a row has
	 */
	public void setAttrSize(int attrSize)
	{
		this.attrSize = attrSize;
	}

	public SimpleInstances getInstances()
	{
		String relation = null;
		// per attribute its nominal values with their indices, null for a numeric one
		ArrayList<HashMap<String, Integer>> nominals = new ArrayList<HashMap<String, Integer>>();
		ArrayList<double[]> rows = new ArrayList<double[]>();
		// Turns true at @data and stays true, so every later line that is not blank and not a
		// comment is read as a row.
		boolean data = false;
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(filePath));
			for(String line; (line = br.readLine()) != null; )
			{
				line = line.trim();
				if(line.isEmpty() || line.startsWith("%"))
					continue;
				// Keywords are matched on this lowered copy, so their case does not matter; values
				// come from the original line and keep theirs.
				String lower = line.toLowerCase();
				// The data branch is tested first, so after @data even a line starting with @ is
				// parsed as a row.
				if(data)
				{
					String[] fields = line.split(",");
					double[] row = new double[attrSize];
					for(int i = 0; i < attrSize; i++)
					{
						String field = unquote(fields[i]);
						// A '?' reads as NaN for nominal and numeric attributes alike.
						if("?".equals(field))
							row[i] = Double.NaN;
						else if(nominals.get(i) != null)
							row[i] = nominals.get(i).get(field);
						else
							row[i] = Double.parseDouble(field);
					}
					rows.add(row);
				}
				else if(lower.startsWith("@relation"))
					relation = unquote(line.substring("@relation".length()));
				else if(lower.startsWith("@attribute"))
				{
					HashMap<String, Integer> values = null;
					int open = line.indexOf('{');
					if(open > -1)
					{
						values = new HashMap<String, Integer>();
						// Each value gets the map's size before it is added, so indices follow the
						// declared order: {sunny, overcast, rainy} gives 0, 1 and 2.
						for(String value : line.substring(open + 1, line.lastIndexOf('}')).split(","))
							values.put(unquote(value), values.size());
					}
					nominals.add(values);
				}
				else if(lower.startsWith("@data"))
					data = true;
			}
			br.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException("cannot read " + filePath, e);
		}

		// An attribute's kind is its count of nominal values, 3 for the example above and 0 for a
		// numeric one.
		int[] attributes = new int[attrSize];
		for(int i = 0; i < attrSize; i++)
			attributes[i] = nominals.get(i) == null ? 0 : nominals.get(i).size();
		return new SimpleInstances(attributes, rows.toArray(new double[rows.size()][]), null, relation);
	}

	private static String unquote(String s)
	{
		s = s.trim();
		// A field that starts with a quote loses its first and last characters, so 'no' becomes
		// no; a lone quote character is kept.
		if(s.length() > 1 && (s.charAt(0) == '\'' || s.charAt(0) == '"'))
			return s.substring(1, s.length() - 1);
		return s;
	}
}

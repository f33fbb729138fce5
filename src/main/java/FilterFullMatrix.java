/*
 * Filters a full prediction matrix (first argument, gunzipped when its name ends in .gz) down to
 * the user/book pairs listed in the cases file (second argument). It writes the header line and
 * each kept line unchanged to standard output.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

public class FilterFullMatrix {

	public static void main(String[] args) throws FileNotFoundException, IOException {
		String fullMatrix = args[0];
		String casesToPredictFile = args[1];
		System.err.println("reading casesToPredict");
		Hashtable<String, Hashtable<String, String>> matrix = RecSysExperiment.readMatrix(casesToPredictFile);
		
		BufferedReader br;
		if(fullMatrix.endsWith(".gz")) br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(fullMatrix))));
		else                             br = new BufferedReader(new InputStreamReader(new FileInputStream(fullMatrix)));
		System.err.println("reading full prediction matrix");
		int lineNo = 0;
		for(String line; (line=br.readLine())!=null; ){
			if(++lineNo==1) {
				System.out.println(line);
				continue;
			}
			String[] fields = line.split("\\t");
			String userID = fields[0];
			String bookID = fields[1];
			
			// The cases matrix is keyed by book and then by user; a line is kept only if both
			// lookups find an entry.
			Hashtable<String, String> row = matrix.get(bookID);
			
			if(row==null) continue;
			String value = row.get(userID);
			if(value==null) continue;
			System.out.println(line);
		}
		br.close();
	}
}

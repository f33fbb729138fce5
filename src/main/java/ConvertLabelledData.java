/*
 * Converts a gzipped tab-separated ratings file (first argument) into a sparse ARFF data set on
 * standard output, with one instance per book. The reading loop fills a book-to-user-to-value map
 * and a sorted user set. The header then numbers the user attributes from 1, and the data loop
 * writes one sparse row per entry of BookIDs.bookIDsUsedOrder, in that order. Diagnostics go to
 * standard error.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

public class ConvertLabelledData {
	public static final boolean includeBookId = false;
	public static final boolean valuePlusOneCorrection = true;
	public static void main(String[] args) throws Exception {
		String trainT1file = args[0];
		TreeMap<String, TreeMap<String, String>> matrix = new TreeMap<String, TreeMap<String, String>>();
		TreeSet<String> users = new TreeSet<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new GZIPInputStream(new FileInputStream(trainT1file))));
		int lineNo = 0;
		for (String line=""; (line=br.readLine())!=null;){
			if(++lineNo==1) continue;
			String[] fields = line.split("\\t");
			String userID = fields[0];
			String bookID = fields[1]+"ZZZZZ";
			String value;
			// A line with only user and book gets -1; otherwise the rating is shifted up by one,
			// so "u7\tb3\t4" stores 5.
			if(fields.length<3) value = "-1";
			else {
				int valueInt = Integer.valueOf(fields[2]);
				if(valuePlusOneCorrection) valueInt++;
				value =valueInt+"";
			}

			users.add(userID);
			
			TreeMap<String, String> row = matrix.get(bookID);
			
			if(row==null) {
				row = new TreeMap<String, String>();
				matrix.put(bookID, row);
			}
			// A repeated user/book pair keeps the last value read.
			row.put(userID, value);
		}
		
		// create arff
		System.out.println("@relation '"+args[0]+"'");
		System.out.println();
		TreeMap<String,Integer> user2attNo = new TreeMap<String, Integer>();
		int attNo= 0;
		if(includeBookId) {
			System.out.println("@attribute bookId string");
			attNo++;
		} else {
			System.out.println("@attribute noRatings numeric");
			attNo++;
		}
		System.err.println(attNo);
		for(String user:users){
			System.out.println("@attribute U"+user+" numeric");
			System.err.println("@attribute U"+user+" numeric #"+attNo);
			// Users come in sorted order and noRatings takes attribute 0, so the first user is
			// numbered 1, the second 2, and so on.
			user2attNo.put(user, attNo++);
		}
		System.out.println();
		System.out.println("@data");
		for(int i=0;i<BookIDs.bookIDsUsedOrder.length;i++){
			String bookIDcleaned = BookIDs.bookIDsUsedOrder[i]+"";
			System.err.println(bookIDcleaned);
			String bookID = bookIDcleaned+"ZZZZZ";
			TreeMap<String, String> row = matrix.get(bookID);
			int offset=0;
			
			if(row!=null){
				if(includeBookId){
					if(offset==0) System.out.print("{"+(offset++)+" \""+bookIDcleaned+"\"");
					else          System.out.print(","+(offset++)+" \""+bookIDcleaned+"\"");
				} else {
					// Index 0 holds the number of users who rated this book.
					if(offset==0) System.out.print("{"+(offset++)+" "+row.size());
					else          System.out.print(","+(offset++)+" "+row.size());
				}	
				
				// Row keys iterate in the same string order as the user set, so the sparse indices
				// are printed in ascending order.
				for(String user:row.keySet()){
					String value=row.get(user);
					System.out.print(","+user2attNo.get(user)+" "+value);
				}
				System.out.println("}");
			} else {
				if(includeBookId){
					System.out.println("{"+0+" \""+bookIDcleaned+"\"}");
				} else {
					// A book with no ratings gets an empty sparse row, so all of its attributes
					// read as 0.
					System.out.println("{}");
				}	
			}
				
		}
	}
}

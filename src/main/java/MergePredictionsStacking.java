import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import weka.core.Utils;

@SuppressWarnings("unchecked")
public class MergePredictionsStacking {

	static boolean arffOutput = true;
	// the user and book attributes are printed for the first file only
	static boolean pairAttributesPrinted;
	
	public static void main(String[] args) throws Exception {
		int task = 1;
		Hashtable[] matrix = new Hashtable[args.length];
		if(arffOutput) System.out.println("@relation forStackingRegression");
		pairAttributesPrinted = false;
		for(int i=0;i<matrix.length;i++){
			
			// With arffOutput, readMatrix prints each file's first line as @attribute lines while
			// reading, in argument order; the user and book columns only for the first file.
			matrix[i] = readMatrix(args[i]);
		}
		
		// This is printed only after all files are read, so every @attribute line comes before it.
		if(arffOutput) System.out.println("@data");
		
		Hashtable<Integer, Hashtable<Integer, double[]>> first = matrix[0];
		if(task==2){
			// task 2 not supported
			
		} else if(task==1){
			// task1 join all values per user and book into one line
			for(Integer userID : first.keySet()){
				Hashtable<Integer, double[]> column = first.get(userID);
				for(Integer bookID : column.keySet()){
					String outputLine=userID +"\t"+ bookID;
					for(int i=0;i<matrix.length;i++){
						// The pair must exist in every file, otherwise a NullPointerException is
						// thrown.
						double[] specificValues=(double[]) ((Hashtable) matrix[i].get(userID)).get(bookID);
						for(int j=0;j<specificValues.length;j++){
							// Only the last value of each file is special: -1 becomes "?", the
							// ARFF missing value. Whole numbers lose ".0", e.g. 3.0 prints as "3"
							// while 2.5 stays.
							if(j==specificValues.length-1){
								if(specificValues[j]==-1){
									outputLine+="\t"+"?";
								} else {
									// print whole numbers without a trailing .0
									String printedValue = specificValues[j]+"";
									if (printedValue.endsWith(".0")) printedValue=((int)specificValues[j])+"";
									outputLine+="\t"+printedValue;
								}
							}else{
								outputLine+="\t"+specificValues[j];
							}
						}
					}
					if(arffOutput) {
						// adapt output line
						outputLine=outputLine.replaceAll("\t", ",");
					}
					System.out.println(outputLine);
				}
	
			}
		}
	}
	
	/** 
	 * determines ranks for a sorted list of doubles 
	 * 
	 * @param values, normally sorted, but not necessary
	 * @return ranks, as double because of rank averaging for "ties"
	 */
	public static double[] getRanks(double[] values){
		int[] absRanks = Utils.sort(values);
		double[] avgRanks = new double[absRanks.length];
		double lastValue = Double.MIN_VALUE;	
		int additionalSameRanks = 0;
		int sumOfRanks=0;
		for(int rank=1; rank<=absRanks.length+1;rank++){
			double value=Double.MAX_VALUE;
			if(rank!=absRanks.length+1){
				avgRanks[absRanks[rank-1]]=rank; // assign rank as it is, if not last value (which has rank=length+1, because of avgRanks)
				value= values[absRanks[rank-1]];
			}	
			if(value==lastValue) { // same value for rank
				additionalSameRanks++;
				sumOfRanks+=rank;
			} else if(additionalSameRanks!=0) { // ranks to be averaged
				double avgRank=(double)(sumOfRanks+rank-1-additionalSameRanks) / (double)(additionalSameRanks+1);
				for(int i=rank-1-additionalSameRanks; i<=rank-1; i++){ // go back to start of same ranks, and assign new average rank
					avgRanks[absRanks[i-1]]=avgRank;
				}
				// reset again
				sumOfRanks=0;
				additionalSameRanks=0;
			}
			lastValue = value;
		}
		return avgRanks;
	}
	
	/**
	 * read file into matrix (user -> book -> values), lines that cannot be parsed are skipped
	 * 
	 * @param csvFile file separated by tab, '|' or space, optionally gzipped
	 * @return the matrix
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static Hashtable<Integer, Hashtable<Integer, double[]>> readMatrix(String csvFile) 
			throws IOException, FileNotFoundException {
		// read csvFile
		Hashtable<Integer, Hashtable<Integer, double[]>> user2book2rating = new Hashtable<Integer, Hashtable<Integer, double[]>>();
		BufferedReader br;
		if(csvFile.endsWith(".gz")) br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream( csvFile))));
		else                        br = new BufferedReader(new InputStreamReader(new FileInputStream(                      csvFile )));
		int lineNo = 0;
		for(String line; (line=br.readLine())!=null; ){
			lineNo++;
			// A single tab, '|' or space separates fields. Doubled separators give an empty field,
			// which fails to parse and drops the line.
			String[] fields = line.split("[\\t\\| ]");
			
			// Without arffOutput the first line is parsed as data and, if it is a header, reported
			// and skipped.
			if(lineNo==1&&arffOutput) { // print arff attributes in case of arffOutput
				for(int i=(pairAttributesPrinted?2:0); i<fields.length; i++){
					System.out.println("@attribute "+fields[i]+" numeric");
				}
				pairAttributesPrinted = true;
				continue;
			}
			
			double[] value;
			int userID,bookID;
			try {
				// A line with fewer than two fields makes this size negative. The exception is
				// caught and the line is skipped.
				value = new double[fields.length-2];
				userID = Integer.valueOf(fields[0]);
				bookID = Integer.valueOf(fields[1]);
				
				for(int i=0; i<value.length; i++){
					value[i] = Double.valueOf(fields[i+2].replace(',', '.'));
				}
			} catch (Exception e) {
				System.err.println("line "+lineNo+" unreadable. skipping line "+Arrays.toString(fields));
				e.printStackTrace();
				continue;
			}

			Hashtable<Integer, double[]> column = user2book2rating.get(userID); // get correct column if existing or create new
			if(column==null){
				column = new Hashtable<Integer, double[]>(23);
				user2book2rating.put(userID, column);
			}
			// A repeated pair keeps the values of its last line.
			column.put(bookID, value);
		}
		br.close();
		return user2book2rating;
		
	}
}

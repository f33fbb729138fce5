import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import weka.core.Utils;

@SuppressWarnings("unchecked")
public class MergePredictions1CSV {

	public static void main(String[] args) throws Exception {
		int task = Integer.valueOf(args[0]); // 1=average values, 2=average ranks
		int matrixlength=0;
		// The total number of value columns must not exceed ten times the number of files, or the
		// array overflows.
		Hashtable[] matrix = new Hashtable[(args.length-1)*10]; // ten is maximum
		for(int i=0;i<args.length-1;i++){
			// get number of columns
			BufferedReader br;
			if(args[i+1].endsWith(".gz")) br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream( args[i+1]))));
			else                        br = new BufferedReader(new InputStreamReader(new FileInputStream(                      args[i+1] )));
			// The first line is skipped as a header and the second gives the column count, e.g.
			// "u\tb\t0.1\t0.2" gives 2. A file with fewer than two lines throws.
			br.readLine();
			int numColumns=br.readLine().split("\\t").length-2; // one is user/this, one is book/other
			br.close();
			
			for(int j=0;j<numColumns;j++){
				// The file is read again once for every value column.
				matrix[matrixlength++]=readMatrix(args[i+1],j);
			}

		}
		
		Hashtable<Integer, Hashtable<Integer, Double>> first = matrix[0];
		if(task==2){
			// task 2
			for(Integer userID : first.keySet()){
				// The first column of the first file decides which user/book pairs are output.
				// Each pair must exist in every column matrix, otherwise a NullPointerException is
				// thrown.
				Hashtable<Integer, Double> column = first.get(userID);
				
				int numValues = column.size();
				int[] bookIDs = new int[numValues];
				double[][] values = new double[matrixlength][numValues];// (for each step:) get values, and determine ranks 
				double[] sumRanks = new double[numValues];
				
				// get values
				int i=0;
				for(Integer bookID : column.keySet()){
					bookIDs[i]=bookID;
					for(int j=0;j<matrixlength;j++){
						values[j][i]=(Double) ((Hashtable) matrix[j].get(userID)).get(bookID);
					}
					i++;
				}
				
				// determine ranks
				for(int j=0;j<matrixlength;j++){
					double[] ranks = getRanks(values[j]);
					for(i=0;i<numValues;i++){
						sumRanks[i]+=ranks[i];
					}
				}
				
				for(i=0;i<numValues;i++){
					// Averaged over all columns of all files, not per file.
					double avgRank = sumRanks[i] / matrixlength;
					System.out.println(userID +"\t"+ bookIDs[i] +"\t"+avgRank);
				}
				

			}
			
		} else if(task==1){
			// task1 average over all
			for(Integer userID : first.keySet()){
				Hashtable<Integer, Double> column = first.get(userID);
				for(Integer bookID : column.keySet()){
					double sumValues = 0;
					for(int i=0;i<matrixlength;i++){
						sumValues+=(Double) ((Hashtable) matrix[i].get(userID)).get(bookID);
					}
					System.out.println(userID +"\t"+ bookID +"\t"+sumValues/matrixlength);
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
		// The smallest value gets rank 1, and ties share the mean of their ranks, e.g.
		// {0.2,0.5,0.5,0.9} gives {1,2.5,2.5,4}. The step past the end uses Double.MAX_VALUE so
		// that a final tie is averaged.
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
	 * read one value column of a file into matrix (user -> book -> value), lines that cannot be parsed are skipped
	 * 
	 * @param csvFile tab separated file, optionally gzipped
	 * @param columnNumber index of the value column, counted after user and book column
	 * @return the matrix
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static Hashtable<Integer, Hashtable<Integer, Double>> readMatrix(String csvFile,int columnNumber) 
			throws IOException, FileNotFoundException {
		// read csvFile
		Hashtable<Integer, Hashtable<Integer, Double>> user2book2rating = new Hashtable<Integer, Hashtable<Integer, Double>>();
		BufferedReader br;
		if(csvFile.endsWith(".gz")) br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream( csvFile))));
		else                        br = new BufferedReader(new InputStreamReader(new FileInputStream(                      csvFile )));
		for(String line; (line=br.readLine())!=null; ){
			// Lines that do not parse, including the header, are skipped silently.
			String[] fields = line.split("\\t");
			int userID,bookID;
			double value;
			try {
				userID = Integer.valueOf(fields[0]);
				bookID = Integer.valueOf(fields[1]);
				// A comma is accepted as decimal separator, e.g. "0,75" reads as 0.75.
				value = Double.valueOf(fields[2+columnNumber].replace(',', '.'));
			} catch (Exception e) {
				continue;
			}

			Hashtable<Integer, Double> column = user2book2rating.get(userID); // get correct column if existing or create new
			if(column==null){
				column = new Hashtable<Integer, Double>(23);
				user2book2rating.put(userID, column);
			}
			column.put(bookID, value);
		}
		br.close();
		return user2book2rating;
		
	}
}

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import weka.core.Utils;

@SuppressWarnings("unchecked")
public class MergePredictions {

	public static void main(String[] args) throws Exception {
		int task = Integer.valueOf(args[0]); // 1=average values, 2=average ranks
		Hashtable[] matrix = new Hashtable[args.length-1];
		for(int i=0;i<matrix.length;i++){
			matrix[i] = readMatrix(args[i+1]);
		}
		
		Hashtable<Integer, Hashtable<Integer, Double>> first = matrix[0];
		// A task other than 1 or 2 prints nothing. Output follows Hashtable iteration order and is
		// not sorted.
		if(task==2){
			// task 2
			for(Integer userID : first.keySet()){
				Hashtable<Integer, Double> column = first.get(userID);
				
				int numValues = column.size();
				int[] bookIDs = new int[numValues];
				double[][] values = new double[args.length][numValues];// (for each step:) get values, and determine ranks 
				double[] sumRanks = new double[numValues];
				
				// get values
				int i=0;
				for(Integer bookID : column.keySet()){
					bookIDs[i]=bookID;
					for(int j=0;j<matrix.length;j++){
						values[j][i]=(Double) ((Hashtable) matrix[j].get(userID)).get(bookID);
					}
					i++;
				}
				
				// determine ranks
				for(int j=0;j<matrix.length;j++){
					// Ranks are taken per user within each file, then averaged across files.
					double[] ranks = getRanks(values[j]);
					for(i=0;i<numValues;i++){
						sumRanks[i]+=ranks[i];
					}
				}
				
				for(i=0;i<numValues;i++){
					// E.g. ranks 1 and 3 in two files give 2.0.
					double avgRank = sumRanks[i] / matrix.length;
					System.out.println(userID +"\t"+ bookIDs[i] +"\t"+avgRank);
				}
				

			}
			
		} else if(task==1){
			// task1 average over all
			for(Integer userID : first.keySet()){
				Hashtable<Integer, Double> column = first.get(userID);
				for(Integer bookID : column.keySet()){
					double sumValues = 0;
					for(int i=0;i<matrix.length;i++){
						sumValues+=(Double) ((Hashtable) matrix[i].get(userID)).get(bookID);
					}
					// E.g. values 0.4 and 0.6 give 0.5.
					System.out.println(userID +"\t"+ bookID +"\t"+sumValues/matrix.length);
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
		// Utils.sort returns the indices that order values ascending, so the smallest value gets
		// rank 1. Ties share the mean of their ranks, e.g. {0.2,0.5,0.5,0.9} gives {1,2.5,2.5,4}.
		// Empty input returns an empty array.
		int[] absRanks = Utils.sort(values);
		double[] avgRanks = new double[absRanks.length];
		double lastValue = Double.MIN_VALUE;	
		int additionalSameRanks = 0;
		int sumOfRanks=0;
		for(int rank=1; rank<=absRanks.length+1;rank++){
			// The extra last step uses Double.MAX_VALUE, so that a tie running to the end is still
			// averaged.
			double value=Double.MAX_VALUE;
			if(rank!=absRanks.length+1){
				avgRanks[absRanks[rank-1]]=rank; // assign rank as it is, if not last value (which has rank=length+1, because of avgRanks)
				value= values[absRanks[rank-1]];
			}	
			if(value==lastValue) { // same value for rank
				additionalSameRanks++;
				sumOfRanks+=rank;
			} else if(additionalSameRanks!=0) { // ranks to be averaged
				// sumOfRanks lacks the tie's first rank, rank-1-additionalSameRanks, which is
				// added here; e.g. (3+4-1-1)/2 = 2.5.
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
	 * read file into matrix (user -> book -> value), lines that cannot be parsed are skipped
	 * 
	 * @param csvFile tab separated file, optionally gzipped
	 * @return the matrix
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static Hashtable<Integer, Hashtable<Integer, Double>> readMatrix(String csvFile) 
			throws IOException, FileNotFoundException {
		// read csvFile
		Hashtable<Integer, Hashtable<Integer, Double>> user2book2rating = new Hashtable<Integer, Hashtable<Integer, Double>>();
		BufferedReader br;
		if(csvFile.endsWith(".gz")) br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream( csvFile))));
		else                        br = new BufferedReader(new InputStreamReader(new FileInputStream(                      csvFile )));
		for(String line; (line=br.readLine())!=null; ){
			// Lines whose user, book or value does not parse, such as a header, are skipped
			// silently. A repeated pair keeps the last value.
			String[] fields = line.split("\\t");
			int userID,bookID;
			double value;
			try {
				userID = Integer.valueOf(fields[0]);
				bookID = Integer.valueOf(fields[1]);
				value = Double.valueOf(fields[2]);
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

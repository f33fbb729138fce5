/*
 * Trains the RDT learner through MultitargetAsMultilabelLearner on an ARFF file whose last
 * numTargets attributes are per-user targets, then predicts for each instance paired with a book
 * ID. It writes tab-separated user, book and value lines to standard output. readMatrix supplies,
 * per book, the users to predict. predictT1rating and predictT2rating turn a target's detailed
 * prediction into the number written for task 1 or task 2. Progress messages go to standard error.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;

import weka.core.Attribute;
import weka.core.Instances;
import weka.core.Utils;

public class RecSysExperiment {
	private static boolean printFullPredictionMatrix = false;
	private static boolean beautifyT2prediction = false;
	
	/**
	 * Arguments are the training ARFF path, the number of target attributes, the cases file, the
	 * task number and the RDT options as numTrees:depth:s.
	 */
	public static void main(String[] args) throws Exception {
		Instances train = new Instances(new BufferedReader(new FileReader(args[0])));
		int numTargets = Integer.valueOf(args[1]);
		String casesToPredictFile = args[2];
		int task = Integer.valueOf(args[3]); //task number, either 1 or 2
		String[] rdtOptions = args[4].split(":"); //numTrees:depth:s
		
		RdtMulanWrapper RDT = new RdtMulanWrapper(Integer.valueOf(rdtOptions[0]), Integer.valueOf(rdtOptions[1]), Integer.valueOf(rdtOptions[2]));
		MultitargetAsMultilabelLearner targetLearner = new MultitargetAsMultilabelLearner(RDT);
			
		// Maps each book ID to the users whose value is requested for it.
		Hashtable<String, Hashtable<String,String>> matrix = readMatrix(casesToPredictFile);
		System.err.println("training");
		targetLearner.learn(train, numTargets);
		System.err.println("finished.");
		
		//go through all the test cases
		Hashtable<String,Attribute> user2attributeCache = null;
		// Targets occupy the last numTargets attribute positions, so a target's index is its
		// attribute index minus this count.
		int numFeatureAttributes = train.numAttributes() - numTargets;
		System.err.println("predict");
		// Predictions are made for the training instances themselves; instance i is paired with
		// the i-th entry of BookIDs.bookIDsUsedOrder.
		for(int i=0; i < train.numInstances(); ++i){
			if(printFullPredictionMatrix){
				int bookID = BookIDs.bookIDsUsedOrder[i];
				System.err.print("predict");
				LinkedHashMap<String,Double>[] detailedPrediction = targetLearner.predictDetailed(train.instance(i));
				System.err.println("ed item "+bookID);
		
				double norm = 0.0;
				// Sums the task-2 scores over all targets so that each score written below is
				// divided by the total, and the scores for one book add up to 1.
				if (task==2 && beautifyT2prediction){
					//calc sum for normalization
					for(int targetIndex = 0 ; targetIndex < numTargets ; ++targetIndex){
						norm += predictT2rating(targetLearner, detailedPrediction[targetIndex]);
					}
				}
				
				for(int targetIndex = 0 ; targetIndex < numTargets ; ++targetIndex){
					int targetAttributeIndex = numFeatureAttributes + targetIndex;
					// For example, a target named U101234 yields the user ID 101234.
					String userID = train.attribute(targetAttributeIndex).name().replaceAll("U", ""); //is of form U101234 for targets, so convert it to 101234
					if(task==1){
						double rating = predictT1rating(targetLearner, detailedPrediction[targetIndex]);
						System.out.println(userID + "\t" + bookID + "\t" + rating);	
					}
					else{
						double score = predictT2rating(targetLearner, detailedPrediction[targetIndex]);
						if (beautifyT2prediction){
							score/=norm;
						}
						System.out.println(userID + "\t" + bookID + "\t" + score);	
					}
				}
				
			}else{
				int bookID = BookIDs.bookIDsUsedOrder[i];
				// Only books listed in the cases file are predicted; any other book is skipped
				// with a message.
				Hashtable<String, String> row = matrix.get(""+bookID);
				if(row != null){
					System.err.print("predict");
					LinkedHashMap<String,Double>[] detailedPrediction = targetLearner.predictDetailed(train.instance(i));
					System.err.println("ed item "+ bookID+" and write "+ row.size() +" user ratings for users " + row.keySet());
					int[] ranks = null;
					if (task==2 && beautifyT2prediction){
						//calc ranks
						double[] scores = new double[numTargets];
						for(int targetIndex = 0 ; targetIndex < numTargets ; ++targetIndex){
							scores[targetIndex] = predictT2rating(targetLearner, detailedPrediction[targetIndex]);
						}
						// Utils.sort returns the target positions ordered by ascending score; the
						// loop below writes numTargets minus the entry found at this target's
						// position.
						ranks = Utils.sort(scores);
					}		
					for(String userID: row.keySet()){
						String attributeName = "U" + userID;
						// A user with no matching target attribute gets a null result and is
						// skipped without output.
						Attribute userAttribute = getCachedAttributeFromName(user2attributeCache, train, attributeName);
						if(userAttribute != null){
							int targetIndex = userAttribute.index() - numFeatureAttributes;
							if(task==1){
								double rating = predictT1rating(targetLearner, detailedPrediction[targetIndex]);
								System.out.println(userID + "\t" + bookID + "\t" + rating);	
							}else{
								double score;
								if (beautifyT2prediction){
									score=numTargets-ranks[targetIndex];
								}else{
									score = predictT2rating(targetLearner, detailedPrediction[targetIndex]);
								}
								System.out.println(userID + "\t" + bookID + "\t" + score);	
							}
						}
					}
					
				}else{
					System.err.println("ignore item "+bookID);
				}

			}

		}
	}
	/**
	 * When given null, builds a name-to-attribute table from insts and looks the name up in it; an
	 * unknown name returns null.
	 */
	private static Attribute getCachedAttributeFromName(Hashtable<String,Attribute> attributeCache, Instances insts, String attributeName) {
		if(attributeCache == null){ 
			attributeCache = new Hashtable<String,Attribute>();	
			for(int i=0; i < insts.numAttributes(); ++i){
				Attribute att = insts.attribute(i);
				attributeCache.put(att.name(),att);
			}
		}
		return attributeCache.get(attributeName);
	}
	/**
	 * Reads a tab-separated file, decompressing it through GZIP when the name ends in .gz, and
	 * groups the rows by book ID into user ID to value tables.
	 */
	public static Hashtable<String, Hashtable<String,String>> readMatrix(String csvFile) throws IOException,FileNotFoundException {
		Hashtable<String, Hashtable<String,String>> matrix = new Hashtable<String, Hashtable<String,String>>();
		BufferedReader br;
		if(csvFile.endsWith(".gz")){
			br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(csvFile))));
		}else{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile)));
		}
	    int lineNo=0;
	    String line;
	    try {
		    while ((line = br.readLine()) != null) {
		       ++lineNo;
		       // The first line is a header; each later line needs at least two tab-separated
		       // fields, or the field access throws.
		       if(lineNo==1) continue; //header
		       String[] fields = line.split("\\t");
		       String userID = fields[0];
		       String bookID = fields[1];
		       String value = "-1"; //todo: has to be included in matrix file
	       
		       // A repeated user and book pair overwrites the earlier entry, so each pair appears
		       // once.
		       Hashtable<String, String> row = matrix.get(bookID);
		       if(row==null){
		    	   row = new Hashtable<String, String>(5);
		    	   matrix.put(bookID, row);
		       }
	    
		       row.put(userID, value);
		    }
	    } finally {
	       br.close();
	    }
	    return matrix;
	}
	public static double predictT1rating(MultitargetAsMultilabelLearner targetLearner, LinkedHashMap<String,Double> detailedPrediction){
		// The learner's numeric estimate is shifted down by one before it is written.
		return targetLearner.predictNumericValue(detailedPrediction)-1.0;
	}
	public static double predictT2rating(MultitargetAsMultilabelLearner targetLearner, LinkedHashMap<String,Double> detailedPrediction){
		double[] multiclassPrediction = targetLearner.predictMulticlassDistribution(detailedPrediction);
		// For example, probabilities of 0.6 at index 2 and 0.2 at index 1 give (0.6-0.2)/2+0.5 =
		// 0.7; two probabilities in [0,1] always give a score in [0,1].
		double score = ((multiclassPrediction[2]-multiclassPrediction[1])/2.0)+.50;
		return score;
	}
	/**
	 * Separate entry point that trains with default RDT settings on one file and prints, for each
	 * transformed test instance, the detailed prediction, the class distributions of targets 0 and
	 * 1 and the numeric value of target 2, so the data must have at least three targets.
	 */
	public static void mainInitialToTest(String[] args) throws Exception {
		Instances train = new Instances(new BufferedReader(new FileReader(args[0])));
		Instances test = new Instances(new BufferedReader(new FileReader(args[1])));
		int numTargets = Integer.valueOf(args[2]);

		RdtMulanWrapper RDT = new RdtMulanWrapper();
		MultitargetAsMultilabelLearner targetLearner = new MultitargetAsMultilabelLearner(RDT);
		targetLearner.learn(train, numTargets);
		
		System.err.println(train);
		Instances testTransformed = targetLearner.getMultitargetAsMultilabelInstances(test, numTargets);
		for(int i=0; i < testTransformed.numInstances(); ++i){
			LinkedHashMap<String,Double>[] detailedPrediction = targetLearner.predictDetailed(testTransformed.instance(i));
			System.err.println(Arrays.toString(detailedPrediction));
			System.err.println(Arrays.toString(targetLearner.predictMulticlassDistribution(detailedPrediction[0])));
			System.err.println(Arrays.toString(targetLearner.predictMulticlassDistribution(detailedPrediction[1])));
			System.err.println(targetLearner.predictNumericValue(detailedPrediction[2]));
		}

	}
}

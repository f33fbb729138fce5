/*
 * Runs fold-wise experiments with the RDT learner over one ARFF file of per-user targets. For each
 * fold it reads the fold's training.tsv and test.tsv, and copies every instance whose book ID
 * appears in a file into that fold's train or test set. It then retrains the shared learner and
 * writes tab-separated user, book and value lines for the test users listed per book. readMatrix,
 * predictT1rating and predictT2rating work as they do in RecSysExperiment.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;

import weka.core.Attribute;
import weka.core.Instances;

public class RecSysExperimentCV { 
	private static boolean printFullPredictionMatrix = false; 
	
	/**
	 * Arguments are the full ARFF path, the number of target attributes, the directory of fold
	 * subfolders, the task number, the RDT options as numTrees:depth:s and, optionally, a single
	 * fold number.
	 */
	public static void main(String[] args) throws Exception {

		Instances alldata = new Instances(new BufferedReader(new FileReader(args[0])));
		int numTargets = Integer.valueOf(args[1]);
		String splitDataDir = args[2];
		int task = Integer.valueOf(args[3]);
		String[] rdtOptions = args[4].split(":"); //numTrees:depth:s
		
		RdtMulanWrapper RDT = new RdtMulanWrapper(Integer.valueOf(rdtOptions[0]), Integer.valueOf(rdtOptions[1]), Integer.valueOf(rdtOptions[2]));
		MultitargetAsMultilabelLearner targetLearner = new MultitargetAsMultilabelLearner(RDT);
			
		Hashtable<String,Attribute> user2attributeCache = null;
		// Folds 1 to 10 run by default; a sixth argument runs only that fold, for example 3 runs
		// fold 3 alone.
		int startFold = 1;
		int endFold = 10;
		if(args.length >= 6){
			startFold = endFold = Integer.valueOf(args[5]);
		}
		for(int fold=startFold; fold <= endFold; ++fold){
			// Fold files are read from splitDataDir/fold/training.tsv and
			// splitDataDir/fold/test.tsv.
			Hashtable<String, Hashtable<String,String>> matrixTrain = readMatrix(splitDataDir + "/" + fold + "/training.tsv");
			Hashtable<String, Hashtable<String,String>> matrixTest = readMatrix(splitDataDir + "/" + fold + "/test.tsv");
			// Both sets start empty with the full header; the 0.95 and 0.15 factors only set the
			// initial capacity.
			Instances train = new Instances(alldata,(int)(alldata.numInstances()*.95)); 
			Instances test = new Instances(alldata,(int)(alldata.numInstances()*.15)); 
			ArrayList<Integer> testInstance2bookId = new ArrayList<Integer>();
			// Instance i of the full data is paired with the i-th entry of
			// BookIDs.bookIDsUsedOrder; a book listed in both files is added to both sets.
			for(int i=0; i < alldata.numInstances(); ++i){
				int bookID = BookIDs.bookIDsUsedOrder[i];
				if(matrixTrain.containsKey(""+bookID)){
					train.add(alldata.instance(i));
				}
				if(matrixTest.containsKey(""+bookID)){
					test.add(alldata.instance(i));
					// Records the book ID of each test row in the same order, so the row's
					// position in test finds its book again.
					testInstance2bookId.add(bookID);
				}
			}

			System.err.println("training fold " + fold);
			// The same learner object is retrained in every fold, so each fold's predictions come
			// from that fold's training set only.
			targetLearner.learn(train, numTargets);
			System.err.println("finished.");
			// Targets are the last numTargets attributes, so subtracting this count from a
			// target's attribute index gives its position in the prediction array.
			int numFeatureAttributes = alldata.numAttributes() - numTargets;
			System.err.println("predict fold " + fold);
			
			//go through all the test cases
			for(int i=0; i < test.numInstances(); ++i){
				if(printFullPredictionMatrix){
					int bookID = BookIDs.bookIDsUsedOrder[i];
					System.err.print("predict");
					LinkedHashMap<String,Double>[] detailedPrediction = targetLearner.predictDetailed(test.instance(i));
					System.err.println("ed item "+bookID);
			
					for(int targetIndex = 0 ; targetIndex < numTargets ; ++targetIndex){
						int targetAttributeIndex = numFeatureAttributes + targetIndex;
						// For example, a target named U101234 yields the user ID 101234.
						String userID = alldata.attribute(targetAttributeIndex).name().replaceAll("U", ""); //is of form U101234 for targets, so convert it to 101234
						if(task==1){
							double rating = predictT1rating(targetLearner, detailedPrediction[targetIndex]);
							System.out.println(userID + "\t" + bookID + "\t" + rating);	
						}
						else{
							double score = predictT2rating(targetLearner, detailedPrediction[targetIndex]);
							System.out.println(userID + "\t" + bookID + "\t" + score);	
						}
					}
					
				}else{
					int bookID = testInstance2bookId.get(i);
					Hashtable<String, String> row = matrixTest.get(""+bookID);
					// Test books without a row are skipped with a message instead of being
					// predicted.
					if(row != null){
						System.err.print("predict");
						LinkedHashMap<String,Double>[] detailedPrediction = targetLearner.predictDetailed(test.instance(i));
						System.err.println("ed item "+ bookID+" and write "+ row.size() +" user ratings for users " + row.keySet());
						for(String userID: row.keySet()){
							String attributeName = "U" + userID;
							// A user missing from the target attributes yields null and produces
							// no output line.
							Attribute userAttribute = getCachedAttributeFromName(user2attributeCache, alldata, attributeName);
							if(userAttribute != null){
								int targetIndex = userAttribute.index() - numFeatureAttributes;
								if(task==1){
									double rating = predictT1rating(targetLearner, detailedPrediction[targetIndex]);
									System.out.println(userID + "\t" + bookID + "\t" + rating);	
								}else{
									double score = predictT2rating(targetLearner, detailedPrediction[targetIndex]);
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
	 * groups its rows by book ID into user ID to value tables.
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
		       // After the header, each line must hold at least two tab-separated fields; a
		       // repeated user and book pair overwrites the earlier entry.
		       if(lineNo==1) continue; //header
		       String[] fields = line.split("\\t");
		       String userID = fields[0];
		       String bookID = fields[1];
		       String value = "-1"; //todo: has to be included in matrix file
	       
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
		// 0.7.
		double score = ((multiclassPrediction[2]-multiclassPrediction[1])/2.0)+.50;
		return score;
	}
	/**
	 * Separate entry point that trains with default RDT settings and prints detailed predictions,
	 * the class distributions of targets 0 and 1 and the numeric value of target 2 for each
	 * transformed test instance, so the data needs at least three targets.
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

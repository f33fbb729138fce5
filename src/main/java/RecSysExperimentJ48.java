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

import weka.classifiers.trees.J48;
import weka.core.Attribute;
import weka.core.Instances;

/**
 * Run a train/test learning experiment for RecSys Challenge tracks one and two.
 *
 * If the output tables are too large for memory, use:
 *    -Xmx8000m
 * 
 */
public class RecSysExperimentJ48 {
	/**
	 * When true, every target of every training instance is written, not only the user/book pairs
	 * listed in the cases file.
	 */
	private static boolean printFullPredictionMatrix = false;
	
	/**
	 * @param args training ARFF file
	 *        number of target attributes
	 *        file with the user/item cases to predict
	 *        task (1 rating, otherwise score)
	 *        J48 options as learnerOption:unpruned
	 */
	public static void main (String[] args) throws Exception {
		// load data to mine
		Instances train = new Instances(new BufferedReader(new FileReader(args[0])));
		int numTargets = Integer.valueOf(args[1]);
		String casesToPredictFile = args[2];
		int task = Integer.valueOf(args[3]);
		// Expects "learnerOption:unpruned"; without a ':' the index 1 read below throws
		// ArrayIndexOutOfBoundsException.
		String[] classifierOptions = args[4].split(":");
		J48 j48 = new J48();
		// parseBoolean gives true only for "true" in any letter case, so any other text leaves the
		// tree pruned.
		j48.setUnpruned(Boolean.parseBoolean(classifierOptions[1]));
		MultitargetAsConventionalStackedLearner targetLearner = new MultitargetAsConventionalStackedLearner(j48, classifierOptions[0]);
		
		// load and cache test
		// item->user->occurs
		Hashtable<String,Hashtable<String,String>> matrix = readMatrix(casesToPredictFile);
		
		System.err.println("training");
		targetLearner.learn(train, numTargets);
		System.err.println("finished.");
		
		// for search of user instances
		Hashtable<String,Attribute> user2attributeCache = null;
		// The targets are taken to be the last numTargets attributes, so a target attribute's
		// index minus this count is its slot in the prediction array.
		int numFeatureAttributes = train.numAttributes() - numTargets;
		
		System.err.println("predict");
		
		// predict all attributes for each instance
		for (int i=0; i<train.numInstances(); i++) {
			if (printFullPredictionMatrix) {
				// Instance i is mapped to its book id by position, so the array must follow the
				// instance order of the training file and be at least as long.
				int bookID = BookIDs.bookIDsUsedOrder[i];
				System.err.print("predict");
				LinkedHashMap<String, Double>[] detailedPrediction = targetLearner.predictDetailed(train.instance(i));		
				System.err.println("ed item " + bookID);
				for (int targetIndex=0; targetIndex<numTargets; targetIndex++) {
					// get user name
					int targetAttributeIndex = numFeatureAttributes + targetIndex;
					// Removes every "U" in the attribute name, not only a leading one.
					String userID = train.attribute(targetAttributeIndex).name().replaceAll("U","");
					if (task==1) { // SMAE
						double rating = predictT1rating(targetLearner, detailedPrediction[targetIndex]);	
						// write SMAE
						System.out.println(userID + "\t" + bookID + "\t" + rating);
					} else { // AUC
						double score = predictT2rating(targetLearner, detailedPrediction[targetIndex]);	
						// write AUC
						System.out.println(userID + "\t" + bookID + "\t" + score);
					}
				}
			} else {
				// write out cases we should predict
				int bookID = BookIDs.bookIDsUsedOrder[i];
				// The cases table is keyed by the strings read from the file, so the id must print
				// the same way; "0123" in the file would not match 123.
				Hashtable<String, String> row = matrix.get(bookID+"");
				if (row != null) {
					// get prediction
					// for all users from the work book we need predictions 				
					System.err.print("predict");
					LinkedHashMap<String, Double>[] detailedPrediction = targetLearner.predictDetailed(train.instance(i));		
					System.err.println("ed item " + bookID + " and write " + row.size() + " user ratings for users " + row.keySet());
					// write out predictions
					for (String userID: row.keySet()) {
						// get attribute for user
						String attributeName = "U"+userID;
						// A user with no "U"+userID attribute is skipped and gets no output line.
						Attribute userAttribute = getCachedAttributeFromName(user2attributeCache,train,attributeName);
						
						if (userAttribute!=null) {
							// get predcition from targets and write out
							int targetIndex = userAttribute.index()-numFeatureAttributes;
							if (task==1) { // SMAE
								double rating = predictT1rating(targetLearner, detailedPrediction[targetIndex]);	
								// write SMAE
								System.out.println(userID + "\t" + bookID + "\t" + rating);
							} else { // AUC
								double score = predictT2rating(targetLearner, detailedPrediction[targetIndex]);	
								// write AUC
								System.out.println(userID + "\t" + bookID + "\t" + score);
							}						
						}
					}
				} else {
					// Progress goes to stderr, so stdout carries only the tab separated user, book
					// and value lines.
					System.err.println("ignore item " + bookID);
				}
			}
		}
	}

	/**
	 * Looks up an attribute by name through a name-to-attribute table,
	 * which is built from the instances when none is passed.
	 *
	 * @return the attribute for the target
	 */
	private static Attribute getCachedAttributeFromName(Hashtable<String, Attribute> attributeCache, Instances insts, String attributeName) {
		// When no table is passed, one is built over all attributes; if two attributes share a
		// name, the later one wins.
		if (attributeCache == null) {
			// construct attribute cache
			attributeCache = new Hashtable<String,Attribute>();
			for (int i=0; i<insts.numAttributes(); i++) {
				Attribute att = insts.attribute(i);
				attributeCache.put(att.name(),att);
			}
		}
		return attributeCache.get(attributeName);
	}

	/**
	 * @return Hashtable   bookID->userID->occurs/...
	 */
	public static Hashtable<String,Hashtable<String,String>> readMatrix(String csvFile) throws IOException, FileNotFoundException {
		// bookID->userID->occurs
		Hashtable<String,Hashtable<String,String>> matrix = new Hashtable<String,Hashtable<String,String>>();
		BufferedReader br;
		if (csvFile.endsWith(".gz")) {
			br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(csvFile))));			
		} else {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile)));			
		}
	    String line;
	    int lineNo=0;
	    try {
		    while ((line = br.readLine()) != null) {
		    	lineNo++;
		    	// The first line is a header.
		    	if (lineNo==1) continue;

		    	// Each data line needs at least two tab separated fields, user then book; a shorter
		    	// line throws ArrayIndexOutOfBoundsException.
		    	String[] fields = line.split("\\t");
		    	String userID = fields[0];
		    	String bookID = fields[1];
		    	String value = "-1"; // placeholder, the rating is unknown

		    	Hashtable<String,String> row = matrix.get(bookID);
		    	if (row==null) {
		    		row = new Hashtable<String,String>(5);
		    		matrix.put(bookID, row);
		    	}
		    	// A repeated user/book pair overwrites its entry, so each user is listed once per
		    	// book.
		    	row.put(userID, value);
		    }
	    } finally {
	    	br.close();
	    }
		return matrix;
	}

  /**
	 * @return the numeric prediction shifted down by one
	 */
	public static double predictT1rating(
			MultitargetAsConventionalStackedLearner targetLearner,
			LinkedHashMap<String, Double> detailedPrediction) {
		// Example: a numeric prediction of 4.0 is returned as 3.0.
		return targetLearner.predictNumericValue(detailedPrediction)-1;
	}
	
	/**
	 * Uses only class probabilities 1 and 2; index 0 is ignored. Example: p[1]=0.1 and p[2]=0.7
	 * give 0.8, and equal values give 0.5.
	 */
	public static double predictT2rating(
			MultitargetAsConventionalStackedLearner targetLearner,
			LinkedHashMap<String, Double> detailedPrediction) {
		double[] multiclassPrediction = targetLearner.predictMulticlassDistribution(detailedPrediction);
		// maps the difference of the two class probabilities from -1...1 into 0...1
		double score = (multiclassPrediction[2]-multiclassPrediction[1])/2+0.5;
		return score;
	}

	/**
	 * For initial test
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
		for (int i=0; i<testTransformed.numInstances(); i++) {
			LinkedHashMap<String, Double>[] detailedPrediction = targetLearner.predictDetailed(testTransformed.instance(i));		
			System.err.println(Arrays.toString(detailedPrediction));
			System.err.println(Arrays.toString(targetLearner.predictMulticlassDistribution(detailedPrediction[0])));
			System.err.println(Arrays.toString(targetLearner.predictMulticlassDistribution(detailedPrediction[1])));
			System.err.println(targetLearner.predictNumericValue(detailedPrediction[2]));
		}
	}
}

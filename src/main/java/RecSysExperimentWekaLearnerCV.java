/*
 * Runs a fold-by-fold evaluation of a multitarget learner over book rows and prints predictions as
 * tab-separated user, book and value lines on standard output. It loads an ARFF file whose last
 * numTargets attributes are per-user targets. For each fold it reads training and test TSV files
 * of user/book pairs and keeps the ARFF rows whose book ID appears in each file. ARFF row i is
 * matched to a book through BookIDs.bookIDsUsedOrder[i], so that array and the ARFF must list
 * books in the same order. It then trains the stacked LibLINEAR learner on the training rows. Task
 * 1 prints a shifted numeric rating; any other task prints a score in [0,1] built from the class
 * distribution.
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

import weka.classifiers.functions.LibLINEAR;
import weka.core.Attribute;
import weka.core.Instances;

/**
 * Reads an ARFF data set and runs a cross-validated multitarget prediction
 * with a stacked LibLINEAR learner.
 * 
 */
public class RecSysExperimentWekaLearnerCV {
	/**
	 * When true, every test item is scored for every target user; when false, only for the users
	 * the test file lists for that item.
	 */
	private static boolean printFullPredictionMatrix = false;
	


	/**
	 * Arguments are [0] the ARFF path, [1] the number of trailing target attributes, [2] a
	 * directory holding one numbered subdirectory per fold, [3] the task, [4] colon-separated
	 * options and an optional [5] that restricts the run to a single fold.
	 */
	public static void main(String[] args) throws Exception {
		Instances alldata = new Instances(new BufferedReader(new FileReader(args[0])));
		int numTargets = Integer.valueOf(args[1]);
		String splitDataDir = args[2];
		int task = Integer.valueOf(args[3]);
		// Options are [0] for the stacked learner, [1] the LibLINEAR solver for -S, [2] a flag
		// that is not read (LibLINEAR converts nominal attributes to binary itself) and an
		// optional [3] cost for -C; fewer than two fields throws ArrayIndexOutOfBoundsException
		// below.
		String[] llOptions = args[4].split(":");

		
		// create base classifier/regressor
		LibLINEAR liblinear = new LibLINEAR();		
		// Only three or four option fields set the solver; with any other count LibLINEAR keeps
		// its defaults. For example, "a:0:b" gives -S 0.
		if (llOptions.length == 3) {	
			liblinear.setOptions(new String[] { "-S", llOptions[1] });
		} else if (llOptions.length == 4) {
			// For example, "a:1:b:0.5" gives -S 1 -C 0.5.
			liblinear.setOptions(new String[] { "-S", llOptions[1], "-C", llOptions[3] });
		}
		// probability estimates only for the solvers -S 0 and -S 7
		if ("0".equals(llOptions[1]) || "7".equals(llOptions[1])) {
			liblinear.setProbabilityEstimates(true);
		}
		
		// create the target learner
		MultitargetAsConventionalStackedLearner targetLearner = new MultitargetAsConventionalStackedLearner(liblinear, llOptions[0]);
		// Passed as null into every lookup below; the lookup method never writes back to this
		// variable.
		Hashtable<String, Attribute> user2attributeCache = null;
		
		// Folds 1 to 10 are run by default; args[5] sets both bounds to the same value, so only
		// that fold runs.
		int startFold = 1;
		int endFold = 10;
		if (args.length >= 6) {
			startFold = endFold = Integer.valueOf(args[5]);
		}
		
		for (int fold = startFold; fold <= endFold; fold++) {
			Hashtable<String, Hashtable<String, String>> matrixTrain  = readMatrix(splitDataDir + "/" + fold + "/training.tsv");
			Hashtable<String, Hashtable<String, String>> matrixTest   = readMatrix(splitDataDir + "/" + fold + "/test.tsv");

			// Both sets copy only the header of alldata. The 0.95 and 0.15 factors are just
			// initial capacities, and add grows each set as needed.
			Instances train = new Instances(alldata, (int) (alldata.numInstances() * 0.95));
			Instances test  = new Instances(alldata, (int) (alldata.numInstances() * 0.15));
			ArrayList<Integer> testInstance2bookId = new ArrayList<Integer>();
						
			// A book listed in both files goes into both sets. testInstance2bookId grows only
			// alongside test, so its index i names the book of test instance i.
			for (int i = 0; i < alldata.numInstances(); i++) {
				int bookID = BookIDs.bookIDsUsedOrder[i];
				if (matrixTrain.containsKey(bookID + "")) {
					train.add(alldata.instance(i));
				}
				if (matrixTest.containsKey(bookID + "")) {
					test.add(alldata.instance(i));
					testInstance2bookId.add(bookID);
				}
			}
			
			// train
			System.err.println("training fold " + fold);
			targetLearner.learn(train, numTargets);
			System.err.println("finished.");

			// numTargets (since 0-index)
			int numFeatureAttributes = alldata.numAttributes() - numTargets;

			System.err.println("predict fold " + fold);
			// test
			
			for (int i = 0; i < test.numInstances(); i++) {
				if (printFullPredictionMatrix) {
					// test all target classes on each test instance
					
					int bookID = testInstance2bookId.get(i);
					System.err.print("predict");
					LinkedHashMap<String, Double>[] detailedPrediction = targetLearner.predictDetailed(
							test.instance(i));
					System.err.println("ed item " + bookID);
					for (int targetIndex = 0; targetIndex < numTargets; targetIndex++) {
						int targetAttributeIndex = numFeatureAttributes + targetIndex;
						// The user ID is the target attribute name with every "U" removed; for
						// example, "U123" becomes "123".
						String userID = alldata.attribute(targetAttributeIndex).name().replaceAll("U", "");

						if (task == 1) {
							double rating = predictT1rating(targetLearner, detailedPrediction[targetIndex]);
							System.out.println(userID + "\t" + bookID + "\t" + rating);
						} else {
							double score = predictT2rating(targetLearner, detailedPrediction[targetIndex]);
							System.out.println(userID + "\t" + bookID + "\t" + score);
						}
						
					}
				} else {
					// alternative which avoids redundant predictions
					
					// get the users which are interessted in this item
					int bookID = testInstance2bookId.get(i);
					// Every test row was added because matrixTest holds its book, so this lookup
					// finds the users listed for that book.
					Hashtable<String, String> row = matrixTest.get(bookID + "");
					
					if (row != null) {
						// test all target classes on each test instance
						System.err.print("predict");
						LinkedHashMap<String, Double>[] detailedPrediction = targetLearner.predictDetailed(
								test.instance(i));
						System.err.println("ed item " + bookID + " and write " + row.size() + " user ratings for users " + row.keySet());
						
						for (String userID : row.keySet()) {
							// create a attribute name
							String attributeName = "U" + userID;
							// Users without a matching "U" + userID attribute get null here and
							// produce no output line.
							Attribute userAttribute = getCachedAttributeFromName(user2attributeCache, alldata, attributeName);
							if (userAttribute != null) {
								// This turns an absolute attribute index back into a position in
								// the prediction array. For example, attribute 85 with 80 features
								// gives 5.
								int targetIndex = userAttribute.index() - numFeatureAttributes;
								if (task == 1) {
									double rating = predictT1rating(targetLearner, detailedPrediction[targetIndex]);
									System.out.println(userID + "\t" + bookID + "\t" + rating);
								} else {
									double score = predictT2rating(targetLearner, detailedPrediction[targetIndex]);
									System.out.println(userID + "\t" + bookID + "\t" + score);
								}
							}
						}
					} else {
						System.err.println("ignore item " + bookID);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a name-to-attribute table and looks up attributeName in it. Because the new table is
	 * assigned only to the parameter, the caller's reference is not changed. With a null argument
	 * the table is rebuilt on every call, which costs one pass over all attributes.
	 */
	private static Attribute getCachedAttributeFromName(Hashtable<String, Attribute> attributeCache, Instances insts, String attributeName) {
		if (attributeCache == null) {
			attributeCache = new Hashtable<String, Attribute>(); 
			for (int i = 0; i < insts.numAttributes(); i++) {
				Attribute att = insts.attribute(i);
				attributeCache.put(att.name(), att);
			}
		}
		
		return attributeCache.get(attributeName);
	}

	
    /**
     * Reads a tab-separated file, decompressing it when the name ends in ".gz", and skips its
     * first line. Field 0 is taken as the user and field 1 as the book, and the result maps book
     * to (user to "-1"); no value column is read. A repeated pair overwrites itself. A line with
     * fewer than two fields throws ArrayIndexOutOfBoundsException, and the reader is closed in
     * every case.
     */
    public static Hashtable<String, Hashtable<String, String>> readMatrix(String csvFile) throws IOException,
            FileNotFoundException {
    	Hashtable<String, Hashtable<String, String>> matrix = new Hashtable<String, Hashtable<String, String>>();
    	
    	BufferedReader br;
    	if(csvFile.endsWith(".gz")) {
    		br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(csvFile))));
    	} else {
    		br = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile)));		    		
    	}

        String line;
        int lineNo = 0;
        try {
            while ((line = br.readLine()) != null) {
                lineNo++;

                // skip the header line
                if (lineNo == 1) {
                	continue;
                }

                String[] fields = line.split("\\t");

            	String userID = fields[0];
            	String bookID = fields[1];
            	String value = "-1";            	
        	
                Hashtable<String, String> row = matrix.get(bookID);
                if (row == null) {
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

	/**
	 * Returns the learner's numeric prediction minus one; for example, 4.0 becomes 3.0.
	 */
	public static double predictT1rating(MultitargetAsConventionalStackedLearner targetLearner,
			LinkedHashMap<String, Double> detailedPrediction) {
		// shift the predicted numeric value down by one
		double rating = targetLearner.predictNumericValue(detailedPrediction) - 1;
		
		return rating;
	}

	public static double predictT2rating(MultitargetAsConventionalStackedLearner targetLearner,
			LinkedHashMap<String, Double> detailedPrediction) {
		
		// predict class distribution and build [0,1] rating from distribution
		double[] multiclassPrediction = targetLearner.predictMulticlassDistribution(detailedPrediction);
		// Needs at least three classes and uses only classes 1 and 2. For example, [0.1, 0.3, 0.6]
		// gives (0.6 - 0.3) / 2 + 0.5 = 0.65. All mass on class 2 gives 1, and all mass on class 1
		// gives 0.
		double score = ((multiclassPrediction[2] - multiclassPrediction[1]) / 2) + 0.5;
		
		return score;
	}

	/**
	 * Takes a training ARFF, a test ARFF and a target count. The test set must pass through
	 * getMultitargetAsMultilabelInstances before predictDetailed. The printout reads targets 0, 1
	 * and 2, so at least three targets are required.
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
		for (int i = 0; i < testTransformed.numInstances(); i++) {
			LinkedHashMap<String, Double>[] detailedPrediction = targetLearner.predictDetailed(
					testTransformed.instance(i));
			
			System.err.println(Arrays.toString(detailedPrediction));
			System.err.println(Arrays.toString(targetLearner.predictMulticlassDistribution(detailedPrediction[0])));
			System.err.println(Arrays.toString(targetLearner.predictMulticlassDistribution(detailedPrediction[1])));
			System.err.println(targetLearner.predictNumericValue(detailedPrediction[2]));
		}
	}
}

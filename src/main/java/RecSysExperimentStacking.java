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
import weka.core.Instance;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.RemoveByName;

/**
 * Run a train/test learning experiment for RecSys Challenge tracks one and two.
 *
 * If the output tables are too large for memory, use:
 *    -Xmx8000m
 *
 * This uses the learner RdtMulanWrapper.
 * 
 */
public class RecSysExperimentStacking {
	
	/**
	 * @param args ARFF file with all data
	 *        task (1 rating, otherwise score)
	 *        three integer RDT parameters separated by ':'
	 */
	public static void main (String[] args) throws Exception {
		// load data to mine
		Instances alldata = new Instances(new BufferedReader(new FileReader(args[0])));
		// One target, the class attribute, which is set to the last attribute after filtering.
		int numTargets = 1;
		int task = Integer.valueOf(args[1]);
		// Needs three integers joined by ':'; fewer parts throw ArrayIndexOutOfBoundsException and
		// non-integers NumberFormatException.
		String[] rdtOptions = args[2].split(":");
		RdtMulanWrapper RDT = new RdtMulanWrapper(
				Integer.valueOf(rdtOptions[0]),
				Integer.valueOf(rdtOptions[1]),
				Integer.valueOf(rdtOptions[2]));
		MultitargetAsMultilabelLearner targetLearner = new MultitargetAsMultilabelLearner(RDT);
		System.err.println("transforming data");
		
		// remove the userID and ItemId attributes
		RemoveByName removeFilter = new RemoveByName();
		// The regex matches names starting with "userID" or ending with "ItemId"; it is set before
		// setInputFormat, which fixes the output format.
		removeFilter.setExpression("^userID|ItemId$");
		removeFilter.setInputFormat(alldata);
		Instances alldataTransformed = Filter.useFilter(alldata,removeFilter);		
		alldataTransformed.setClassIndex(alldataTransformed.numAttributes()-1);
		// These sizes are only initial capacities; both sets start empty with the filtered header
		// and are filled by the split below.
		Instances train = new Instances(alldataTransformed,(int)(alldataTransformed.numInstances()*0.95));
		Instances test = new Instances(alldataTransformed,(int)(alldataTransformed.numInstances()*0.15));

		// split into rated (train) and unrated (test) instances
		ArrayList<Integer> testInstanceID2originalInstanceID = new ArrayList<Integer>();
		for (int i=0; i<alldataTransformed.numInstances(); i++) {
			Instance inst = alldataTransformed.instance(i);
			Attribute classAttr = inst.classAttribute();
			// classIsMissing is tested first, so a missing class value is never cast to a label
			// index; labels "-1" and "?" also count as unrated.
			if (inst.classIsMissing() || "-1".equals(classAttr.value((int)inst.classValue())) || "?".equals(classAttr.value((int)inst.classValue()))) {
				test.add(alldataTransformed.instance(i));
				// Rows are added in the same order as to test, so test row i maps back to alldata
				// row get(i).
				testInstanceID2originalInstanceID.add(i);
			} else {
				train.add(alldataTransformed.instance(i));
			}
		}		
		
		System.err.println("training");
		targetLearner.learn(train, numTargets);
		System.err.println("finished.");
		
		// for search of user instances
		Hashtable<String,Attribute> user2attributeCache = null;
		int numFeatureAttributes = train.numAttributes() - numTargets;
		System.err.println("predict");
		
		// predict each test instance
		for (int i=0; i<test.numInstances(); i++) {
			int originalInstanceNumber = testInstanceID2originalInstanceID.get(i);
			// Ids are read from the unfiltered data, which must hold the user id in column 0 and
			// the book id in column 1.
			Instance originalInstance = alldata.instance(originalInstanceNumber);
			int bookID = (int)originalInstance.value(1);
			int userID = (int)originalInstance.value(0);
			System.err.print("predict");
			// With a single target only the first entry of the prediction array exists.
			LinkedHashMap<String, Double> detailedPrediction = targetLearner.predictDetailed(test.instance(i))[0];
			System.err.println("ed item " + bookID + " and user " + userID);
			// write out predictions
			if (task==1) { // SMAE
				double rating = predictT1rating(targetLearner, detailedPrediction);	
				// write SMAE
				System.out.println(userID + "\t" + bookID + "\t" + rating);
			} else { // AUC
				double score = predictT2rating(targetLearner, detailedPrediction);	
				// write AUC
				System.out.println(userID + "\t" + bookID + "\t" + score);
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

		    	// Each data line needs at least two tab separated fields, user then book.
		    	String[] fields = line.split("\\t");
		    	String userID = fields[0];
		    	String bookID = fields[1];
		    	String value = "-1"; // placeholder, the rating is unknown

		    	Hashtable<String,String> row = matrix.get(bookID);
		    	if (row==null) {
		    		row = new Hashtable<String,String>(5);
		    		matrix.put(bookID, row);
		    	}
		    	// A repeated user/book pair overwrites its entry.
		    	row.put(userID, value);
		    }
	    } finally {
	    	br.close();
	    }
		return matrix;
	}

  /**
	 * @return the numeric prediction
	 */
	public static double predictT1rating(
			MultitargetAsMultilabelLearner targetLearner,
			LinkedHashMap<String, Double> detailedPrediction) {
		return targetLearner.predictNumericValue(detailedPrediction);
	}
	
	/**
	 * Uses only class probabilities 1 and 2. Example: p[1]=0.6 and p[2]=0.2 give 0.3.
	 */
	public static double predictT2rating(
			MultitargetAsMultilabelLearner targetLearner,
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

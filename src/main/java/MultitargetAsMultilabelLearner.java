import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import mulan.classifier.InvalidDataException;
import mulan.classifier.ModelInitializationException;
import mulan.classifier.MultiLabelLearner;
import mulan.classifier.MultiLabelOutput;
import mulan.data.InvalidDataFormatException;
import mulan.data.LabelNodeImpl;
import mulan.data.LabelsMetaData;
import mulan.data.LabelsMetaDataImpl;
import mulan.data.MultiLabelInstances;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SparseInstance;
import weka.core.converters.ArffSaver;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.NominalToBinaryMod;

/**
 * Wrapper to use a mulan multi-label learner on multitarget data.
 *
 * <p>
 * The nominal targets are converted to multi-label attributes with
 * NominalToBinaryMod. Numeric targets are not supported.
 */
public class MultitargetAsMultilabelLearner {
	private NominalToBinaryMod binarizationFilter; // set up on the first conversion of each learn, reused afterwards

	private MultiLabelLearner learner; // class of classifiers to use
	private int numFeatureAttributes;
	private int numTargets;
	private int numLabelAttributes;
	private Instances originalDataset; // might be updated in the future to
										// include new values in the same
										// attributes
	private Instances multilabelDataset; // same here

	public static final String MISSING = "MISSING";

	public MultitargetAsMultilabelLearner(MultiLabelLearner mulanLearner) {
		learner = mulanLearner;
	}

	/**
	 * Constructs the label name from the "class" name and value.
	 *
	 * @param attribute
	 * @param valueName
	 * @return label name aka feature name
	 */
	String getLabelFeatureName(Attribute attribute, String valueName) {
		// The name has the form attribute=value, e.g. "color" and "red" give "color=red".
		// getCachedAttributeFromName looks labels up by this pattern, and loadLabesMeta requires
		// the names to be unique.
		return attribute.name() + "=" + valueName;
	}

	public void learn(Instances multitargetInstances, int numTargets) throws Exception {
		System.err.print("transforming multitarget to multilabel...");
		// transform the whole dataset in advance: target -> all possible
		// value labels
		this.numTargets = numTargets;

		// Only the header is kept; predictDetailedIntern reads target value names from it.
		this.originalDataset = new Instances(multitargetInstances, 0);
		numFeatureAttributes = multitargetInstances.numAttributes() - numTargets;

		Instances multilabelTrainSet = null;
		// The first conversion sets up binarizationFilter from this training data, and
		// predictDetailed reuses it.
		binarizationFilter = null;
		attributeCache.clear();
		multilabelTrainSet = getMultitargetAsMultilabelInstances(multitargetInstances, numTargets);

		multilabelDataset = new Instances(multilabelTrainSet, 0);
		// Every attribute after the feature block counts as a label attribute.
		numLabelAttributes = multilabelTrainSet.numAttributes() - numFeatureAttributes;

		// This throws InvalidDataFormatException if two label attributes share a name.
		MultiLabelInstances mulanTrainSet = new MultiLabelInstances(multilabelTrainSet, loadLabesMeta(multilabelTrainSet, numLabelAttributes));
		System.err.println("finished");

		learner.build(mulanTrainSet);
	}

	/**
	 * Hashes insts and the string argument to get a key for a cache.
	 * 
	 * The data are streamed through an MD5 digest instead of being kept in memory.
	 *
	 * @param insts the instances to hash
	 * @param otherThingsToHash
	 * @return the MD5 hash as hexadecimal string
	 */
	String getCacheKey(Instances insts, String otherThingsToHash) throws Exception {
		ArffSaver arffSaver = new ArffSaver();

		// Written bytes are discarded; only the digest computed on the way through is kept.
		OutputStream dummy = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
			}
		}; // save to nowhere
		DigestOutputStream md5 = new DigestOutputStream(dummy, MessageDigest.getInstance("MD5"));

		arffSaver.setInstances(insts);
		arffSaver.setDestination(md5);
		arffSaver.writeBatch();

		// getBytes uses the platform default charset, so non-ASCII strings can hash differently
		// across platforms.
		md5.write(otherThingsToHash.getBytes());

		// toString(16) drops leading zeros, so a key can be shorter than 32 hex characters.
		return new BigInteger(1, md5.getMessageDigest().digest()).toString(16);
	}

	/**
	 * Binarizes the test instance with the filter set up during training and predicts a score for every value of every
	 * target.
	 *
	 * @param testInstance the multitarget instance to predict
	 * @return one map per target from value name to score
	 * @throws InvalidDataException
	 * @throws ModelInitializationException
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public LinkedHashMap<String, Double>[] predictDetailed(Instance testInstance) throws InvalidDataException, ModelInitializationException, Exception {
		// A single instance has to be wrapped in a dataset before a filter can run on it. Before
		// learn the filter is null and the instance passes through unchanged.
		Instances output = new Instances(testInstance.dataset(), 0);
		output.add(testInstance);
		if (binarizationFilter != null)
			output = Filter.useFilter(output, binarizationFilter);

		return predictDetailedIntern(output.instance(0));
	}

	public LinkedHashMap<String, Double>[] predictDetailedIntern(Instance alreadyTransformedTestInstance) throws InvalidDataException, ModelInitializationException, Exception {
		LinkedHashMap<String, Double>[] output = new LinkedHashMap[numTargets];

		// The instance must already be in the binarized multi-label layout that the learner was
		// built on.
		MultiLabelOutput prediction = learner.makePrediction(alreadyTransformedTestInstance);

		double[] scores = prediction.getConfidences();

		for (int i = 0; i < numTargets; i++) {
			Attribute targetAttribute = originalDataset.attribute(numFeatureAttributes + i);
			int numValues = targetAttribute.numValues();
			output[i] = new LinkedHashMap<String, Double>(numValues);
			double[] distribution = new double[numValues];

			for (int j = 0; j < numValues; j++) {
				String valueName = targetAttribute.value(j);
				String labelFeatureName = getLabelFeatureName(targetAttribute, valueName);
				Attribute labelFeatureAttribute = getCachedAttributeFromName(labelFeatureName);
				// Confidences are indexed by label position, which is attribute index minus
				// numFeatureAttributes, because labels follow the features.
				distribution[j] = scores[labelFeatureAttribute.index() - numFeatureAttributes];
				output[i].put(valueName, distribution[j]);
			}
		}
		return output;
	}

	/**
	 * Cleared when learn runs again.
	 */
	Hashtable<String, Attribute> attributeCache = new Hashtable<String, Attribute>();

	/**
	 * Looks up an attribute of the multilabel dataset by name and caches it.
	 *
	 * @param labelFeatureName
	 * @return attribute with {@code attribute.name() == labelFeatureName}
	 */
	private Attribute getCachedAttributeFromName(String labelFeatureName) {
		Attribute att = attributeCache.get(labelFeatureName);
		if (att == null) {
			att = multilabelDataset.attribute(labelFeatureName);
			// Hashtable rejects null values, so a label name missing from the multilabel header
			// raises NullPointerException here.
			attributeCache.put(labelFeatureName, att);
		}
		return att;
	}

	public double[] predictMulticlassDistribution(LinkedHashMap<String, Double> detailedPrediction) {
		double[] distribution = new double[detailedPrediction.size()];
		int i = 0;
		for (Double prediction : detailedPrediction.values())
			distribution[i++] = prediction;

		return distribution;
	}

	public double predictNumericValue(LinkedHashMap<String, Double> detailedPrediction) {

		double estimate = 0;
		double probSum = 0; // normalization factor
		for (Map.Entry<String, Double> predictionPair : detailedPrediction.entrySet()) {
			double probability = predictionPair.getValue();
			double value = 0; // lacking information
			try {
				value = Double.valueOf(predictionPair.getKey());
				estimate += probability * value;
				probSum += probability;
			} catch (Exception e) {
				value = 0;
			}
		}

		if (probSum == 0) {
			return Double.NaN;
		} else
			return estimate * (1 / probSum);
	}

	/**
	 * Extracts and adjusts information about the labels. Internal use only.
	 *
	 * @param data The original data set.
	 * @param numLabelAttributes
	 * @return A LabelsMetaData containing the set of root labels.
	 * @throws mulan.data.InvalidDataFormatException If the name of a label is not unique.
	 */
	private LabelsMetaData loadLabesMeta(Instances data, int numLabelAttributes) throws InvalidDataFormatException {
		LabelsMetaDataImpl labelsData = new LabelsMetaDataImpl();
		int numAttributes = data.numAttributes();

		// Labels are taken as the trailing numLabelAttributes attributes.
		for (int index = numAttributes - numLabelAttributes; index < numAttributes; index++) {
			String attrName = data.attribute(index).name();
			labelsData.addRootNode(new LabelNodeImpl(attrName));
		}
		// check if no label had the same name
		if (labelsData.getNumLabels() < numLabelAttributes) {
			throw new InvalidDataFormatException("The names of label attributes are not unique.");
		}
		return labelsData;
	}

	/**
	 * Converts multitarget instances to multi-label ones by binarizing the target attributes with NominalToBinaryMod. The
	 * filter is set up on the first call and reused on later calls.
	 *
	 * <p>
	 * Mulan does not support numeric targets and this option is not implemented here.
	 *
	 * @param multitargetInstances The original dataset with multioutput nominal labels
	 * @param numTargets
	 * @return multilabel dataset
	 * @throws Exception
	 */
	public Instances getMultitargetAsMultilabelInstances(Instances multitargetInstances, int numTargets) throws Exception {

		// Only the first call builds and configures the filter from its own data; every later call
		// reuses that format.
		if (binarizationFilter == null) {
			int numFeatureAttributes = multitargetInstances.numAttributes() - numTargets;
			int classIndex = multitargetInstances.classIndex();
			multitargetInstances.setClassIndex(0); // class index is set to 0 while filtering and restored afterwards

			binarizationFilter = new NominalToBinaryMod();
			binarizationFilter.setBinaryAttributesNominal(true); // A regular "Nominal to Binary" produces numeric outputs (MULAN)
			binarizationFilter.setTransformAllValues(true);

			// Weka ranges count from 1, so the first target is numFeatureAttributes + 1.
			binarizationFilter.setAttributeIndices((numFeatureAttributes + 1) + "-last");
			binarizationFilter.setInputFormat(multitargetInstances);
			Instances output = Filter.useFilter(multitargetInstances, binarizationFilter);
			// The class index is restored only on normal completion; an exception from the filter
			// leaves it at 0.
			multitargetInstances.setClassIndex(classIndex);
			return output;
		} else {
			Instances output = multitargetInstances;
			if (binarizationFilter != null)
				output = Filter.useFilter(output, binarizationFilter);
			return output;
		}
	}

	/**
	 * Builds a multi-label header with one binary label attribute per target value (plus one for missing values if a target
	 * has any).
	 * 
	 * @param multitargetInstances
	 * @param numTargets
	 * @return
	 * @throws Exception
	 */

	public Instances getTransparentMultitargetAsMultilabelInstances(Instances multitargetInstances, int numTargets)
			throws Exception {

		int numFeatureAttributes = multitargetInstances.numAttributes() - numTargets;

		ArrayList<Attribute> featureAttributes = new ArrayList<Attribute>(numFeatureAttributes);
		ArrayList<Attribute> targetAttributes = new ArrayList<Attribute>(numTargets);
		ArrayList<Attribute> allNewAttributes = new ArrayList<Attribute>(numFeatureAttributes + numTargets * 2);

		ArrayList<Attribute> labelAttributes = new ArrayList<Attribute>(numTargets * 2);// only binary label attributes

		ArrayList<String> binary = new ArrayList<String>(2);
		binary.add("0");
		binary.add("1");

		Hashtable<String, Integer> labelNameToLabelAttributeIndex = new Hashtable<String, Integer>(numTargets * 2);

		for (int i = 0; i < numFeatureAttributes; i++) {
			Attribute featureAttribute = multitargetInstances.attribute(i);
			featureAttributes.add(featureAttribute);
			allNewAttributes.add(featureAttribute);
		}

		// find the targets that have missing values
		boolean[] hasMissingValues = new boolean[numTargets];
		// A single missing value anywhere in a target's column is enough to add a MISSING label
		// for that target.
		for (int i = 0; i < multitargetInstances.numInstances(); i++) {
			for (int j = numFeatureAttributes; j < numFeatureAttributes + numTargets; j++) {
				Instance inst = multitargetInstances.instance(i);
				if (inst.isMissing(j)) {
					hasMissingValues[j - numFeatureAttributes] = true;

				}
			}
		}

		for (int i = numFeatureAttributes; i < numFeatureAttributes + numTargets; i++) {
			// shallow-copy the target attribute
			Attribute targetAttribute = multitargetInstances.attribute(i);
			targetAttributes.add(targetAttribute);

			int numValues = targetAttribute.numValues();
			// Numeric attributes report zero values and are rejected here.
			if (numValues == 0)
				throw new Exception(//
						"getTransparentMultitargetAsMultilabelInstances conversion: target attribute (index " + i + ") is not nominal (or string):" + targetAttribute);

			boolean hasMissing = hasMissingValues[i - numFeatureAttributes];

			// one label per value, plus one for "missing" if needed
			for (int j /* valueIndex */= 0; j < numValues + (hasMissing ? 1 : 0); j++) {
				// The extra index j == numValues stands for the MISSING label, e.g. values small
				// and large with missing entries give size=small, size=large and size=MISSING.
				String valueName = j == numValues ? MISSING : targetAttribute.value(j);
				String labelName = getLabelFeatureName(targetAttribute, valueName);

				Attribute binaryAttribute = new Attribute(labelName, binary);
				labelNameToLabelAttributeIndex.put(labelName, labelAttributes.size());
				labelAttributes.add(binaryAttribute);
				allNewAttributes.add(binaryAttribute);
			}
		}

		int numLabelAttributes = labelAttributes.size();

		// The last argument is only the initial capacity.
		Instances multilabelInstances = new Instances(//
				multitargetInstances.relationName() + "_transparentlyTransformedToMultilabel", //
				allNewAttributes, multitargetInstances.numInstances());

		for (int instanceIndex = 0; instanceIndex < multitargetInstances.numInstances(); instanceIndex++) {
			Instance originalInstance = multitargetInstances.instance(instanceIndex);

			// new instance with the same sparseness as the original one
			Instance labelFeaturesInstance = null;
			// The new instance keeps the sparse or dense form of the original.
			if (originalInstance instanceof SparseInstance) {
				labelFeaturesInstance = new SparseInstance(numLabelAttributes);
			} else {
				labelFeaturesInstance = new DenseInstance(numLabelAttributes);
			}

			for (int featureIndex = numFeatureAttributes; featureIndex < numFeatureAttributes + numTargets; featureIndex++) {
				Attribute targetFeature = multitargetInstances.attribute(featureIndex);
				String valueName;
				if (originalInstance.isMissing(featureIndex))
					valueName = MISSING;
				else
					targetFeature.value((int) originalInstance.value(featureIndex));
			}
		}

		return multilabelInstances;
	}

	public static void main(String[] args) throws Exception {
		Instances input = new Instances(new BufferedReader(new FileReader("E:/projekt/MLPC/RecSys/data/test.arff")));
		MultitargetAsMultilabelLearner targetLearner = new MultitargetAsMultilabelLearner(new RdtMulanWrapper());

		Instances output = targetLearner.getMultitargetAsMultilabelInstances(input, 1);
		System.out.println(output);
		// The second call goes through the reuse branch and should print the same layout.
		System.out.println(targetLearner.getMultitargetAsMultilabelInstances(input, 1));
	}
}

import java.util.LinkedHashMap;
import java.util.Map;

import mulan.classifier.InvalidDataException;
import mulan.classifier.ModelInitializationException;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SparseInstance;
import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.NominalToBinaryMod;
import weka.filters.unsupervised.attribute.Remove;

/**
 * Wrapper to include many conventional learners by stacking, with 'augmented' mode.
 */
public class MultitargetAsConventionalStackedLearner {
	public static final String MISSING = "MISSING";

	private NominalToBinaryMod binarizationFilter;
	private Classifier learner; // class of classifiers to use
	private Classifier[] learnersBR; //one classifier per target
	private Classifier[] learnersAugmented; //one classifier per target
	private int numFeatureAttributes;
	private int numTargets;
	private int numLabelAttributes;
	private Instances originalDataset; // might be updated in the future to include new values in the same attributes
	private Instances multilabelDataset; // same here
	private int numAugmentedAttributes;

	private int modus = 1;

	/**
	 * Constructs a wrapper from multitarget to many multiclass learners.
	 * 
	 * @param wekaLearner a weka learner
	 * @param modus "BR" for 'classical binary relevance', "augmented", "DBR" or "DBRreplaceMissings"
	 */
	public MultitargetAsConventionalStackedLearner(Classifier wekaLearner, String modus) {
		learner = wekaLearner;

		// Strings other than the four listed, including null, leave modus at its default 1, so the
		// learner runs in "augmented" mode.
		if ("BR".equals(modus)) //legacy: BR
			this.modus = 0;
		else if ("augmented".equals(modus))
			this.modus = 1;
		else if ("DBR".equals(modus)) // classical BR with additional knowledge
			this.modus = 2;
		else if ("DBRreplaceMissings".equals(modus))
			this.modus = 3;
	}

	/**
	 * Trains <numTargets> classifiers from one multitarget dataset.
	 * 
	 * Training for target i:
	 * Step 1: remove target attributes that are not i (BR learners only)
	 * Step 2: remove all instances which have missing or zero values for target i
	 * (notice: the above steps are not executed on the original dataset)
	 * Step 3: train
	 * 
	 * @param multitargetInstances
	 * @param numTargets
	 * @throws Exception
	 */
	public void learn(Instances multitargetInstances, int numTargets) throws Exception {
		this.numTargets = numTargets;
		// Only the header is kept, so predictDetailed can map each probability index back to its
		// target value name.
		this.originalDataset = new Instances(multitargetInstances, 0);
		// Targets must be the last numTargets attributes; every later index is computed as
		// numFeatureAttributes + targetIndex.
		numFeatureAttributes = multitargetInstances.numAttributes() - numTargets;
		remove = null; // the Remove filters are built again from this data

		// one learner per target
		switch (modus) {
		case 0:
			learnersBR = new Classifier[numTargets];
			break;

		case 1:
			learnersAugmented = new Classifier[numTargets];
			break;

		case 2:
		case 3:
			learnersBR = new Classifier[numTargets];
			learnersAugmented = new Classifier[numTargets];
			break;

		default:
			break;
		}

		Instances conventionalTrainSet; // infrastructure for both (per-target) modi

		for (int targetIndex = 0; targetIndex < numTargets; targetIndex++) {
			if (modus == 0 || modus == 2 || modus == 3) {
				System.err.println("training conventional learner for target " + targetIndex);

				// all other target attributes are removed here
				System.err.print("converting and filtering data ");
				// Passing true strips the other targets and builds the Remove filter for this
				// target, which removeRemainingTargets needs during prediction.
				conventionalTrainSet = getMultitargetAsConventionalInstances(multitargetInstances, numFeatureAttributes + targetIndex, true);

				System.err.println("...finished\nbuilding classifier for " + conventionalTrainSet.numInstances() + " training instances");
				learnersBR[targetIndex] = AbstractClassifier.makeCopy(learner);

				// After removal the kept target sits right after the features, so its index is
				// numFeatureAttributes, not numFeatureAttributes + targetIndex.
				conventionalTrainSet.setClassIndex(numFeatureAttributes);
				long time = System.currentTimeMillis();
				learnersBR[targetIndex].buildClassifier(conventionalTrainSet);
				time = System.currentTimeMillis() - time;
				// The estimate multiplies the last build time by the targets still left, e.g. 30 s
				// with targetIndex 2 of 5 gives 0.5 min * 2 = 1.0 min.
				System.err.println("...finished after " + time / 1000.0 + " sec, still " + ((time / 1000.0 / 60) * (numTargets - 1 - targetIndex)) + " min to go");
			}

			if (modus == 1 || modus == 2 || modus == 3) {
				System.err.println("training augmented learner for target " + targetIndex);

				System.err.print("converting and filtering data ");
				// Passing false keeps all targets, so the other targets are input features for
				// this learner.
				conventionalTrainSet = getMultitargetAsConventionalInstances(multitargetInstances, numFeatureAttributes + targetIndex, false);

				System.err.println("...finished\nbuilding classifier for " + conventionalTrainSet.numInstances() + " training instances");
				learnersAugmented[targetIndex] = AbstractClassifier.makeCopy(learner);

				// all target attributes are kept in "augmented" modus, target i is the class:
				conventionalTrainSet.setClassIndex(numFeatureAttributes + targetIndex);
				long time = System.currentTimeMillis();
				learnersAugmented[targetIndex].buildClassifier(conventionalTrainSet);
				time = System.currentTimeMillis() - time;
				System.err.println("...finished after " + time / 1000.0 + " sec, still " + ((time / 1000.0 / 60) * (numTargets - 1 - targetIndex)) + " min to go");
			}
		}
	}

	/**
	 * Predicts a distribution over the values of every target.
	 *
	 * @param testInstance the multitarget instance to predict
	 * @return one map per target from value name to predicted probability
	 * @throws InvalidDataException
	 * @throws ModelInitializationException
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public LinkedHashMap<String, Double>[] predictDetailed(Instance testInstance) throws InvalidDataException, ModelInitializationException, Exception {

		LinkedHashMap<String, Double>[] output = new LinkedHashMap[numTargets];
		double[][] pred = new double[numTargets][];

		if (modus == 0 || modus == 2 || modus == 3) {
			// get a prediction for every single target separately

			for (int targetIndex = 0; targetIndex < numTargets; targetIndex++) {
				// clone and remove all non-relevant target attributes:
				Instance toPredict = removeRemainingTargets(testInstance, targetIndex);
				// predict whether this... has this label
				toPredict.dataset().setClassIndex(numFeatureAttributes);
				// This only works after learn ran in modus 0, 2 or 3, because it uses learnersBR
				// and the Remove filters built there.
				pred[targetIndex] = learnersBR[targetIndex].distributionForInstance(toPredict);
			}
		}

		if (modus == 1 || modus == 2 || modus == 3) {
			// provide all target attributes, predict for every single target separately

			Instance toPredict = testInstance;

			// This block reads pred from the BR pass above, so the BR predictions must be computed
			// before the augmented ones.
			if (modus == 2 || modus == 3) {
				// "DBR" and "DBRreplaceMissings" modi only:

				double[] attributeValues = toPredict.toDoubleArray(); // copy

				for (int targetIndex = 0; targetIndex < numTargets; targetIndex++) {

					if (toPredict.attribute(numFeatureAttributes + targetIndex).isNominal()) {
						// fill in missing information with predictions from modus=0:
						int winnerClass = Utils.maxIndex(pred[targetIndex]);

						if (modus == 2) {
							// old modus DBR - replace information unconditionally
							attributeValues[numFeatureAttributes + targetIndex] = winnerClass;
						} else {
							// modus DBRreplaceMissings
							if (attributeValues[numFeatureAttributes + targetIndex] == 0.0 || Utils.isMissingValue(attributeValues[numFeatureAttributes + targetIndex])) {
								// replace if missing
								attributeValues[numFeatureAttributes + targetIndex] = winnerClass;
							}
						}
					} else {
						// numeric value
						if (toPredict.classAttribute().isNumeric()) {
							System.err.println("no numeric values accepted yet");

							// TODO numeric... missings interpreted as "not available"?
						}
					}
				}

				// The rebuilt instance keeps the sparse or dense form of the input but always gets
				// weight 1.0.
				if (toPredict instanceof SparseInstance) {
					toPredict = new SparseInstance(1.0, attributeValues);
				} else {
					toPredict = new DenseInstance(1.0, attributeValues);
				}

				// Attaching the test header lets the augmented learners resolve attributes and the
				// class index set below.
				toPredict.setDataset(testInstance.dataset());
			}

			for (int targetIndex = 0; targetIndex < numTargets; targetIndex++) {
				// This changes the class index of the caller's dataset; after return it points at
				// the last target.
				toPredict.dataset().setClassIndex(numFeatureAttributes + targetIndex);
				// In modus 2 and 3 this overwrites the BR distribution, so only the augmented
				// predictions are returned.
				pred[targetIndex] = learnersAugmented[targetIndex].distributionForInstance(toPredict);
			}
		}

		// copy nominal targets information into a new output structure:
		for (int targetIndex = 0; targetIndex < numTargets; targetIndex++) {
			// The training header defines the value order, so pred[targetIndex] must have one
			// entry per value of this attribute.
			Attribute targetAttribute = originalDataset.attribute(numFeatureAttributes + targetIndex);
			int numValues = targetAttribute.numValues();
			output[targetIndex] = new LinkedHashMap<String, Double>(numValues);

			for (int j = 0; j < numValues; j++) {
				String valueName = targetAttribute.value(j);
				output[targetIndex].put(valueName, pred[targetIndex][j]);
			}
		}

		return output;
	}

	/**
	 * Values come out in map insertion order, which predictDetailed sets to the target's value
	 * order.
	 */
	public double[] predictMulticlassDistribution(LinkedHashMap<String, Double> detailedPrediction) {
		double[] distribution = new double[detailedPrediction.size()];
		int i = 0;
		for (Double prediction : detailedPrediction.values())
			distribution[i++] = prediction;

		return distribution;
	}

	/**
	 * Computes an expected value over value names that parse as numbers, e.g. {"1":0.2, "3":0.6,
	 * "x":0.2} gives (0.2 + 1.8) / 0.8 = 2.5. Names that do not parse add neither to the sum nor
	 * to the normalization.
	 */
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

		// This returns NaN when no name parses or the parsed probabilities sum to zero.
		if (probSum == 0) {
			return Double.NaN;
		} else
			return estimate * (1 / probSum);
	}

	/**
	 * One filter per target, indexed by target number. They are built during training and reused
	 * for prediction, so test headers must match the training header.
	 */
	private Remove[] remove; // for getMultitargetAsConventionalInstances(...)

	/**
	 * Remove all but one target attributes.<br>
	 * Used during prediction by the binary relevance learners. Not used in "augmented" modus.
	 * 
	 * @param inst
	 * @param target The index of one target attribute to KEEP (all other targets are removed)
	 * @return
	 * @throws Exception
	 */
	Instance removeRemainingTargets(Instance inst, int target) throws Exception {
		// remove other targets attributes, too
		Instances dummy = new Instances(inst.dataset(), 1);
		dummy.add(inst);
		// Filtering a one-instance set reuses the input format fixed during training.
		dummy = Filter.useFilter(dummy, remove[target]);
		return dummy.instance(0);
	}

	/**
	 * Creates a single-target Instances dataset for one target from a multitarget dataset. Instances with missing or zero
	 * values for the respective target are skipped.
	 * 
	 * @param multitargetInstances
	 * @param targetAttributeIndex
	 * @param removeRemainingTargets {@code true} for binary relevance learners; {@code false} in "augmented" modus
	 * @return A multiclass trainset for one of the targets of the multitarget dataset: the target is at index
	 *         {@code numFeatureAttributes} if the remaining targets are removed, otherwise at {@code targetAttributeIndex}
	 * @throws Exception
	 */

	public Instances getMultitargetAsConventionalInstances(Instances multitargetInstances, int targetAttributeIndex, boolean removeRemainingTargets) throws Exception {
		Instances multitargetInstancesWoMissing = new Instances(multitargetInstances, 0);

		for (int i = 0; i < multitargetInstances.numInstances(); i++) {
			Instance inst = multitargetInstances.instance(i);
			// skip instances with missing or zero-valued target:
			if (!inst.isMissing(targetAttributeIndex) && inst.value(targetAttributeIndex) != 0) {
				multitargetInstancesWoMissing.add(inst);
			}
		}

		if (removeRemainingTargets) {
			// Sized by numTargets, so learn must set numTargets before the first call.
			if (remove == null)
				remove = new Remove[numTargets];

			if (remove[targetAttributeIndex - numFeatureAttributes] == null) {
				remove[targetAttributeIndex - numFeatureAttributes] = new Remove(); // one filter per target
				// Remove takes 1-based indices, e.g. with 10 features and targetAttributeIndex 11
				// this gives "1-10,12", which keeps the features and the second target.
				remove[targetAttributeIndex - numFeatureAttributes].setAttributeIndices(//
						"1-" + numFeatureAttributes + "," + (targetAttributeIndex + 1));
				remove[targetAttributeIndex - numFeatureAttributes].setInvertSelection(true); // true: keep only the listed attributes
				// The input format comes from the first call for this target; later calls and
				// predictions must use the same attribute layout.
				remove[targetAttributeIndex - numFeatureAttributes].setInputFormat(multitargetInstancesWoMissing);
			}

			multitargetInstancesWoMissing = Filter.useFilter(multitargetInstancesWoMissing, remove[targetAttributeIndex - numFeatureAttributes]);
		}

		return multitargetInstancesWoMissing;
	}
}

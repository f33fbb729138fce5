import dice.data.WekaInstancesWrapper;
import dice.tree.builder.TreeBuilder;
import dice.tree.model.CBRRDTModel;

import java.util.Random;

import mulan.classifier.InvalidDataException;
import mulan.classifier.MultiLabelLearnerBase;
import mulan.classifier.MultiLabelOutput;
import mulan.data.MultiLabelInstances;

import weka.core.Instance;
import weka.core.TechnicalInformation;

/**
 * Dummy multi-label learner that ignores the input and returns fixed
 * example confidences (i / numLabels) for every instance.
 */
public class DummyMulanLearner extends MultiLabelLearnerBase{
	

	
	private TreeBuilder treeBuilder;
	private CBRRDTModel model;
	
	private int numClasses;
	
	private int treeDepth = -1;
	private int maxS=4;
	private int numTrees = 20;
	private byte modus = 2;
	
	private WekaInstancesWrapper datasetModel=null;
	Random rnd;

	private double[] dist;
	private double calBound=0.5; // bound for calibrated labels
		
	/**
	 * Creates a new instance
	 */
	public DummyMulanLearner() {
		super();
	}

	/**
	 * Only the label count is taken from the training set. This must run before any prediction,
	 * because dist is allocated here.
	 */
	protected void buildInternal(MultiLabelInstances trainingSet) throws Exception {
		numClasses = trainingSet.getNumLabels();	
		
		dist = new double[numClasses];
	}

	@Override
	protected MultiLabelOutput makePredictionInternal(Instance instance)
			throws Exception, InvalidDataException {
		
		// example predictions for calibration
		for(int i=0;i<dist.length;i++){
			// With 4 labels the confidences are 0, 0.25, 0.5 and 0.75, identical for every
			// instance. calBound is passed along as the threshold.
			dist[i]=(double)i/(double)dist.length;
		}
		
		MultiLabelOutput prediction = new MultiLabelOutput(dist, calBound);
		 
		return prediction;
	}

	public TechnicalInformation getTechnicalInformation() {
		return null;
	}

	public String globalInfo() {
		return null;
		
	}

	
	/* ***************************************
	 *  custom methods
	 *  
	 */
	
		/**
	 * @param treeDepth the treeDepth to set
	 */
	public void setTreeDepth(int treeDepth) {
		this.treeDepth = treeDepth;
	}

	/**
	 * @return the treeDepth
	 */
	public int getTreeDepth() {
		return treeDepth;
	}
	/**
	 * @param maxS the maxS to set
	 */
	public void setMaxS(int maxS) {
		this.maxS = maxS;
	}

	/**
	 * @return the maxS
	 */
	public int getMaxS() {
		return maxS;
	}
	/**
	 * @param numTrees the numTrees to set
	 */
	public void setNumTrees(int numTrees) {
		this.numTrees = numTrees;
	}

	/**
	 * @return the numTrees
	 */
	public int getNumTrees() {
		return numTrees;
	}


}

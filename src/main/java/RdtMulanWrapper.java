/*
 * Adapts a random decision tree ensemble from the dice library to Mulan's multi-label learner
 * interface. buildInternal converts the Weka training set, configures a TreeBuilder, grows the
 * trees and hands them to a CBRRDTModel. makePredictionInternal wraps each query instance, reads
 * the model's per-label scores and predicted label count, and turns them into a MultiLabelOutput
 * with a threshold. A build must run before any prediction, because the model, the label count and
 * the random source are all set there.
 */
import dice.data.WekaInstanceWrapper;
import dice.data.WekaInstancesWrapper;
import dice.tree.builder.TreeBuilder;
import dice.tree.model.CBRRDTModel;
import dice.tree.structure.Node;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import mulan.classifier.InvalidDataException;
import mulan.classifier.MultiLabelLearnerBase;
import mulan.classifier.MultiLabelOutput;
import mulan.data.MultiLabelInstances;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.TechnicalInformation;

public class RdtMulanWrapper extends MultiLabelLearnerBase{
	private TreeBuilder treeBuilder;
	private CBRRDTModel model;
	private int numClasses;
	
	/**
	 * A treeDepth of -1 means no depth was given, and buildInternal then uses half the attribute
	 * count as the maximum depth.
	 */
	private int treeDepth=-1, maxS=4, numTrees=20;

	private byte modus = 2;
	public RdtMulanWrapper(){}
	
	
	/**
	 * Arguments of zero or below keep the defaults of 20 trees, depth -1 and maxS 4.
	 */
	public RdtMulanWrapper(int numTrees, int depth, int maxS){
		if(numTrees>0) this.numTrees=numTrees;
		if(depth>0) treeDepth=depth;
		if(maxS>0) this.maxS=maxS;
	}
	private WekaInstancesWrapper datasetModel=null;
	
	@Override
	protected void buildInternal(MultiLabelInstances trainingSet) throws Exception {		
		treeBuilder=new TreeBuilder(0L, modus);
		model=new CBRRDTModel();
		// Reset so that the first prediction after this build creates a new wrapper from its own
		// header.
		datasetModel=null;
		Instances data = trainingSet.getDataSet();
		numClasses=trainingSet.getNumLabels();
		
		System.err.print("weka instances to RDT instances transform");
		WekaInstancesWrapper trainInstances = new WekaInstancesWrapper(trainingSet.getDataSet());
		System.err.println("ed");
		treeBuilder.setInstances(trainInstances);
		// For example, 40 attributes with no depth set give a maximum depth of 20.
		if(getTreeDepth()==-1){
			treeBuilder.setMaxDeep(trainInstances.getAttrSize()/2);
		} else
			treeBuilder.setMaxDeep(getTreeDepth());
		treeBuilder.setMaxS(getMaxS());
		treeBuilder.setClsSize(numClasses);
		treeBuilder.init();
		Node[] trees = treeBuilder.buildTrees(getNumTrees());
		treeBuilder.clear();
		model.init(trees, trainInstances.getAttributes(), getNumTrees(), getMaxS());
	
		// The random source is created only once, seeded from labels times attributes times
		// instances of the first training set, and later builds keep using it.
		if(rnd==null)
			rnd = new Random( 
				numClasses * 
				data.numAttributes() * 
				data.numInstances());

	}
	Random rnd;
	/**
	 * Running index passed to wrap for each prediction; it is not reset by a new build.
	 */
	int lastIndex = 0;
	@Override
	protected MultiLabelOutput makePredictionInternal(Instance instance)
			throws Exception, InvalidDataException {

		// The wrapper is built from the first predicted instance's header and reused for all later
		// predictions of this build.
		if(datasetModel==null){
			datasetModel=new WekaInstancesWrapper(instance.dataset());
		}
		
		WekaInstanceWrapper inst = datasetModel.wrap(instance, lastIndex++);
		CBRRDTModel.Prediction pred = model.estimate(inst);
		double[] dist = new double[numClasses];
		
		// Labels absent from pred.dist keep a score of 0.
		for(Map.Entry<Integer, Double> classPrediction: pred.dist.entrySet()){
			dist[classPrediction.getKey()]=classPrediction.getValue();
		}
		
		// The sorted copy is ascending and is only used to find the threshold; dist keeps the
		// label order.
		double[] temp = Arrays.copyOf(dist, dist.length);
		Arrays.sort(temp);
		
		// fractional part of the predicted label count is used as probability for one more label
		int numLabels=(int)pred.labelNum;
		double prob=pred.labelNum-numLabels;
		// For example, a labelNum of 2.3 gives 2 labels, raised to 3 when the draw falls below
		// 0.3.
		if(rnd.nextDouble()<prob) numLabels++;
		
		// threshold lies halfway between the lowest selected and the highest unselected score
		double top = numLabels==0?1.0:temp[numClasses-numLabels];
		double bottom = numLabels==numClasses?0.0:temp[numClasses-numLabels-1];
		double calBound = (top+bottom)/2;
		
		MultiLabelOutput prediction=new MultiLabelOutput(dist, calBound);
		
	
		return prediction;
	}

	@Override
	public TechnicalInformation getTechnicalInformation() {
		return null;
	}

	@Override
	public String globalInfo() {
		return null;
	}


	public void setTreeDepth(int treeDepth) {
		this.treeDepth = treeDepth;
	}


	public int getTreeDepth() {
		return treeDepth;
	}


	public void setMaxS(int maxS) {
		this.maxS = maxS;
	}


	public int getMaxS() {
		return maxS;
	}


	public void setNumTrees(int numTrees) {
		this.numTrees = numTrees;
	}


	public int getNumTrees() {
		return numTrees;
	}


}

/*
 * Trains a forest of trees on a multi-label ARFF training file. It then prints, for each test row,
 * the true label bits next to the model's predicted score for each label. Training data goes
 * through TreeBuilder into an array of tree roots that initialize CBRRDTModel. The builder is
 * cleared before the model is used, and the same reader is pointed at the test file afterwards.
 */
package dice.examples;

import dice.data.Instance;
import dice.data.Instances;
import dice.data.io.ArffReader;
import dice.tree.builder.TreeBuilder;
import dice.tree.model.CBRRDTModel;
import dice.tree.structure.Node;

import java.util.Iterator;

public class MultiLabelClassification {
	public static void main(String[] args){
		String trainFiles = "./data/scene-train.arff";
		String testFiles = "./data/scene-test.arff";
		// This count includes the labels, which are read as the last labelNum columns.
		int attrSize = 300;
		int labelNum = 6;
		int maxS = 4;
		int treeNum = 50;
		int maxDeep = 4;
		
		//read data
		ArffReader rd = new ArffReader();
		rd.setFilePath(trainFiles);
		rd.setAttrSize(attrSize);
		Instances trainInstances = rd.getInstances();

		TreeBuilder treeBuilder = new TreeBuilder(10L, (byte) 2);
		CBRRDTModel model = new CBRRDTModel();

		treeBuilder.setInstances(trainInstances);
		treeBuilder.setMaxDeep(maxDeep);
		treeBuilder.setMaxS(maxS);
		treeBuilder.setClsSize(labelNum);
		treeBuilder.init();
		
		Node[] trees = treeBuilder.buildTrees(treeNum);
		treeBuilder.clear();
		model.init(trees, trainInstances.getAttributes(), 1, maxS);
		
		//read data
		rd.setFilePath(testFiles);
		rd.setAttrSize(attrSize);
		Instances testInstances = rd.getInstances();
		
		
		Iterator<Instance> it = testInstances.iterator();
		Instance inst;
		while(it.hasNext()){
			inst = it.next();
			CBRRDTModel.Prediction pred = model.estimate(inst);
			StringBuilder sb = new StringBuilder();
			sb.append("T: ");
			for(int i = 0; i < labelNum; i ++){
				// With 300 attributes and 6 labels, the true labels come from columns 294 through
				// 299.
				sb.append((int)inst.getValue(attrSize - labelNum + i));
				sb.append(",");
			}
			// Drops the trailing comma.
			sb.setLength(sb.length() - 1);
			System.out.println(sb);
			sb.setLength(0);
			sb.append("P: ");
			for(int i = 0; i < labelNum; i ++){
				Double t = pred.dist.get(i);
				// A null entry means the prediction holds no score for label i, and it is printed
				// as 0.
				if(t == null)
					sb.append(0);
				else
					sb.append(t);
				sb.append(",");
			}
			sb.append("Label Num: ");
			sb.append(pred.labelNum);
			System.out.println(sb);
		}
		model.clear();
	}
}

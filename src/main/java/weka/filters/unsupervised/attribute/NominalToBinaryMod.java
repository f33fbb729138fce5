package weka.filters.unsupervised.attribute;

import weka.core.Attribute;
import weka.core.Instances;

/**
 * Weka's NominalToBinary whose binary nominal outputs take the values {0,1} instead of {f,t},
 * the label values that Mulan's MultiLabelInstances accepts.
 */
public class NominalToBinaryMod extends NominalToBinary {
	private static final long serialVersionUID = 2958166493257442862L;

	@Override
	public boolean setInputFormat(Instances instanceInfo) throws Exception {
		boolean ready = super.setInputFormat(instanceInfo);
		Instances output = outputFormatPeek();
		for (int i = 0; i < output.numAttributes(); i++) {
			Attribute attribute = output.attribute(i);
			// an attribute that the input does not have is one of the filter's binary outputs
			if (attribute.isNominal() && instanceInfo.attribute(attribute.name()) == null) {
				output.renameAttributeValue(i, 0, "0");
				output.renameAttributeValue(i, 1, "1");
			}
		}
		return ready;
	}
}

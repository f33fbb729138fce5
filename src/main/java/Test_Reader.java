/*
 * Reads data/weather.arff with five attributes through ArffReader. It prints the attribute array,
 * rows 0 and 3 of the value matrix and the values of the first instance from the iterator, so the
 * file needs at least four rows.
 */
import dice.data.Instance;
import dice.data.Instances;
import dice.data.io.ArffReader;

import java.util.Iterator;

public class Test_Reader
{
	public static void main(String[] args)
	{
		ArffReader reader = new ArffReader();
		reader.setFilePath("data/weather.arff");
		reader.setAttrSize(5);
		Instances insts = reader.getInstances();
		for(int i = 0 ; i < insts.getAttributes().length ; i++)
		{
			System.out.println(insts.getAttributes()[i]);
		}
		
		for(int i = 0 ; i < insts.getAttrSize() ; i++)
		{
			System.out.println(insts.getMat()[0][i]);
		}
		
		for(int i = 0 ; i < insts.getAttrSize() ; i++)
		{
			System.out.println(insts.getMat()[3][i]);
		}
		
		Iterator<Instance> iter = insts.iterator();
		Instance inst = iter.next();
		for(int i = 0 ; i < inst.getValues().length ; i++)
		{
			System.out.println(inst.getValues()[i]);
		}
		
	}
}

package dice.data;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The plain Instances: row r is mat[r]. With ids == null the rows are dense; otherwise row r is
 * sparse and holds its attribute indices, ascending, in ids[r] and their values in mat[r].
 */
public class SimpleInstances implements Instances
{
	private static final long serialVersionUID = -2290934187466337851L;
	protected int[] attributes;
	protected int[][] ids;
	protected double[][] mat;
	protected String relation;
	protected double miss;

	public SimpleInstances(int[] attributes, double[][] mat, int[][] ids, String relation)
	{
		this.attributes = attributes;
		this.mat = mat;
		this.ids = ids;
		this.relation = relation;
	}

	/**
	 * A view of row r; it reads and writes the row in place.
	 */
	protected class Row implements Instance
	{
		private final int r;

		Row(int r)
		{
			this.r = r;
		}

		@Override
		public double getValue(int attrId)
		{
			if(ids == null)
				return mat[r][attrId];
			int pos = Arrays.binarySearch(ids[r], attrId);
			if(pos > -1)
				return mat[r][pos];
			// an index the sparse row does not hold reads as in CVInstances
			if(attributes[attrId] > 0)
				return attributes[attrId];
			else
				return miss;
		}

		@Override
		public double[] getValues()
		{
			return mat[r];
		}

		@Override
		public int[] getIndexs()
		{
			return ids == null ? null : ids[r];
		}

		@Override
		public void setValue(int attrId, double value)
		{
			if(ids == null)
			{
				mat[r][attrId] = value;
				return;
			}
			int pos = Arrays.binarySearch(ids[r], attrId);
			if(pos > -1)
			{
				mat[r][pos] = value;
				return;
			}
			// insert the index at its place, so the indices stay ascending
			pos = -1 * pos - 1;
			int[] indexs = new int[ids[r].length + 1];
			double[] values = new double[mat[r].length + 1];
			System.arraycopy(ids[r], 0, indexs, 0, pos);
			System.arraycopy(mat[r], 0, values, 0, pos);
			System.arraycopy(ids[r], pos, indexs, pos + 1, ids[r].length - pos);
			System.arraycopy(mat[r], pos, values, pos + 1, mat[r].length - pos);
			indexs[pos] = attrId;
			values[pos] = value;
			ids[r] = indexs;
			mat[r] = values;
		}

		@Override
		public void setValues(double[] values)
		{
			mat[r] = values;
		}

		@Override
		public void setIndexs(int[] indexs)
		{
			if(ids != null)
				ids[r] = indexs;
		}

		@Override
		public int getIndex()
		{
			return r;
		}

		@Override
		public Instances getInstances()
		{
			return SimpleInstances.this;
		}
	}

	@Override
	public Iterator<Instance> iterator()
	{
		return new Iterator<Instance>(){
			int cursor = 0;

			@Override
			public boolean hasNext()
			{
				return cursor < mat.length;
			}

			@Override
			public Instance next()
			{
				return get(cursor++);
			}
		};
	}

	@Override
	public int[] getAttributes()
	{
		return attributes;
	}

	@Override
	public String getRelation()
	{
		return relation;
	}

	@Override
	public int getAttrSize()
	{
		return attributes.length;
	}

	@Override
	public int size()
	{
		return mat.length;
	}

	@Override
	public Instance get(int index)
	{
		return new Row(index);
	}

	@Override
	public boolean isSparse()
	{
		return ids != null;
	}

	@Override
	public int[][] getIds()
	{
		return ids;
	}

	@Override
	public double[][] getMat()
	{
		return mat;
	}

	@Override
	public void setMiss(double miss)
	{
		this.miss = miss;
	}

	@Override
	public void setData(int[][] ids, double[][] mat)
	{
		this.ids = ids;
		this.mat = mat;
	}
}

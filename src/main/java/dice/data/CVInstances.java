/*
 * Holds one data matrix and presents it as either the training part or the test part of a k-fold
 * split without copying rows. The matrix may be dense, or sparse with a sorted index array per
 * row. The constructor shuffles rows in place. setFoldNum and setFold choose a contiguous test
 * block of fs rows starting at fb. set2TrainModel or set2TestModel then builds an iterator and a
 * single shared Instance view whose row mapping skips or selects that block. cursor is shared by
 * the iterator, get and that view, so every Instance handed out shows whichever row was reached
 * last. One of the two set2 methods must run before iterator or get, and writes through the view
 * change the shared arrays.
 */
package dice.data;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import java.util.function.Consumer;

public class CVInstances implements Instances

{
	private static final long serialVersionUID = 8836910060167142716L;
	/**
	 * Lets the anonymous Instance views return this collection from getInstances.
	 */
	protected Instances thiz = this;
	protected boolean isSparse;                             
	protected int[] attributes;
	/**
	 * In sparse mode ids[r] and mat[r] are parallel, and ids[r] must stay ascending for the binary
	 * searches below.
	 */
	protected int[][] ids;                                   // for SVM only  表示一个实例   非零下标   
	protected double[][] mat;                              // 多行表示多个实例  attrSizez列表示属性个数
	protected Instance instance;
	protected int cursor;
	protected Iterator<Instance> iterator;
	
	protected String relation;
	/**
	 * Value returned for a sparse attribute that is absent from a row when attributes[attrId] is
	 * not positive.
	 */
	protected double miss;
	protected int foldNum;
	/**
	 * fb is the first test row, fe the end of the test block (exclusive), fs the number of test
	 * rows and fds the standard fold size.
	 */
	protected int fb, fe, fs, fds;

	protected boolean isTrain;
	
	public CVInstances(SimpleInstances simpleInstances)
	{
		this(simpleInstances.getAttributes(), simpleInstances.getMat(), simpleInstances.getIds(), simpleInstances.getRelation());
	}
	
	/**
	 * With foldNum 1 the whole matrix is the test block: fb = 0 and fs = mat.length, so the
	 * training view is empty until setFoldNum is called.
	 */
	public CVInstances(int[] attributes, double[][] matrix, int[][] ids, String relation)
	{
		if(ids == null)
			isSparse = false;
		else
			isSparse = true;
		
		this.attributes = attributes;
		this.ids        = ids;
		this.mat = matrix;
		this.foldNum  = 1;
		// shuffle the rows before splitting into folds
		Random rd = new Random(System.currentTimeMillis());
		// Swaps each row with a randomly chosen row; in sparse mode the matching ids row moves
		// with it. The seed is the current time, so runs differ.
		for(int i = 0 ; i < mat.length ; i++)
		{
			int pos = rd.nextInt(mat.length);
			
			double[] tt = mat[pos];
			mat[pos] = mat[i];
			mat[i]   = tt;
			
			if(isSparse)
			{
				int[] tid = ids[pos];
				ids[pos] = ids[i];
				ids[i] = tid;
			}
		}
		
		this.fds = mat.length/foldNum;
		this.fb  = 0;
		this.fe  = fds;
		this.fs  = fds;
		this.relation = relation;
		this.cursor = -1;
	}
	
	/**
	 * Resets to fold 0. A foldNum of 0 throws ArithmeticException, and a foldNum above the row
	 * count makes fds 0.
	 */
	public void setFoldNum(int foldNum)
	{
		this.foldNum = foldNum;
		this.fds = mat.length/foldNum;
		this.fb  = 0;
		this.fe  = fds;
		this.fs  = fds;
	}
	
	public void set2TrainModel()
	{
		isTrain = true;
		
		this.cursor = -1;
		iterator = new Iterator<Instance>(){
			
			@Override
			public boolean hasNext()
			{
				// The training view holds mat.length - fs rows, so cursor runs from 0 to
				// mat.length - fs - 1.
				return cursor < mat.length - 1 - fs;   // fb ~ fe is test
			}

			@Override
			public Instance next()
			{
				cursor++;
				// Always returns the same view object; only cursor changes.
				return instance;
			}

			@Override
			public void remove()
			{
			}

			@Override
			public void forEachRemaining(Consumer<? super Instance> action)
			{
				// Prints a message and consumes nothing.
				System.err.println("ERR foreach");
			}
			
		};
		
		if(isSparse)
		{	
			instance = new Instance(){

				@Override
				public double getValue(int attrId)
				{
					// Maps the training cursor past the test block to a matrix row.
					int id = map(cursor);
					int pos = Arrays.binarySearch(ids[id], attrId);
					if(pos > -1)
						return mat[id][pos];
					else
					{
						// An absent attribute reads as attributes[attrId] when that value is
						// positive, otherwise as miss.
						if(attributes[attrId] > 0)
							return attributes[attrId];
						else
							return miss;
					}
				}

				@Override
				public double[] getValues()
				{
					return mat[map(cursor)];
				}

				@Override
				public int[] getIndexs()
				{
					return ids[map(cursor)];
				}
				
				@Override
				public void setValue(int attrId, double value)
				{
					int id = map(cursor);
					int pos = Arrays.binarySearch(ids[id], attrId);
					
					if(pos > -1)
						mat[id][pos] = value;
					else
					{
						// Converts the binarySearch result into the insertion point so the new
						// index keeps ids sorted. For example, ids [1,4,7] with attrId 5 gives -3,
						// so the point is 2 and ids becomes [1,4,5,7].
						pos = -1 * pos - 1;
						
						int indexs[] = new int[ids[id].length + 1] ;
						double values[] = new double[mat[id].length + 1];
						
						System.arraycopy(ids[id], 0, indexs, 0, pos);
						System.arraycopy(mat[id], 0, values, 0, pos);
						System.arraycopy(ids[id], pos, indexs, pos + 1, ids[id].length - pos);
						System.arraycopy(mat[id], pos, values, pos + 1, mat[id].length - pos);
						
						indexs[pos] = attrId;
						values[pos] = value;
						
						ids[id] = indexs;
						mat[id] = values;
					}
				}

				@Override
				public void setValues(double[] values)
				{
					mat[map(cursor)] = values;
				}
				
				@Override
				public void setIndexs(int[] indexs)
				{
					ids[map(cursor)] = indexs;
				}

				@Override
				public int getIndex()
				{
					// Returns the position within the current view, not the row index in mat.
					return cursor;
				}

				// skip the test block when mapping to a row
				private int map(int cursor)
				{
					// For example, with 10 rows, fb = 3 and fs = 3, training cursors 0 to 2 map to
					// rows 0 to 2 and cursors 3 to 6 map to rows 6 to 9.
					if(cursor < fb)
						return cursor;
					else
						return cursor+fs;
				}

				@Override
				public Instances getInstances() {
					
					return thiz;
				}
			};
		}
		else
		{
			instance = new Instance(){

				@Override
				public double getValue(int attrId)
				{
					return mat[map(cursor)][attrId];
				}

				@Override
				public double[] getValues()
				{
					return mat[map(cursor)];
				}
				
				@Override
				public void setValue(int attrId, double value)
				{
					mat[map(cursor)][attrId] = value;
				}

				@Override
				public void setValues(double[] values)
				{
					mat[map(cursor)] = values;
				}
				
				@Override
				public int getIndex()
				{
					return cursor;
				}

				private int map(int cursor)
				{
					if(cursor < fb)
						return cursor;
					else
						return cursor+fs;
				}

				@Override
				public int[] getIndexs() {
					return ids[map(cursor)];
				}

				@Override
				public void setIndexs(int[] indexs)
				{
				}

				@Override
				public Instances getInstances() {
					
					return thiz;
				}
			};			
		}
	}
	
	
	public void set2TestModel()
	{
		isTrain = false;
		
		this.cursor = -1;
		iterator = new Iterator<Instance>(){
			
			@Override
			public boolean hasNext()
			{
				// The test view holds fs rows, so cursor runs from 0 to fs - 1.
				return cursor < fs-1;   // 0 ~ fs = test
			}

			@Override
			public Instance next()
			{
				cursor++;
				return instance;
			}

			@Override
			public void remove()
			{
			}

			@Override
			public void forEachRemaining(Consumer<? super Instance> action)
			{
				System.err.println("ERR foreach");
			}
			
		};
		
		if(isSparse)
		{	
			instance = new Instance(){

				@Override
				public double getValue(int attrId)
				{
					int id = map(cursor);
					int pos = Arrays.binarySearch(ids[id], attrId);
					if(pos > -1)
						return mat[id][pos];
					else
					{
						if(attributes[attrId] > 0)
							return attributes[attrId];
						else
							return miss;
					}
				}

				@Override
				public double[] getValues()
				{
					return mat[map(cursor)];
				}

				@Override
				public int[] getIndexs()
				{
					return ids[map(cursor)];
				}
				
				@Override
				public void setValue(int attrId, double value)
				{
					int id = map(cursor);
					int pos = Arrays.binarySearch(ids[id], attrId);
					
					if(pos > -1)
						mat[id][pos] = value;
					else
					{
						pos = -1 * pos - 1;
						
						int indexs[] = new int[ids[id].length + 1] ;
						double values[] = new double[mat[id].length + 1];
						
						System.arraycopy(ids[id], 0, indexs, 0, pos);
						System.arraycopy(mat[id], 0, values, 0, pos);
						System.arraycopy(ids[id], pos, indexs, pos + 1, ids[id].length - pos);
						System.arraycopy(mat[id], pos, values, pos + 1, mat[id].length - pos);
						
						indexs[pos] = attrId;
						values[pos] = value;
						
						ids[id] = indexs;
						mat[id] = values;
					}
				}

				@Override
				public void setValues(double[] values)
				{
					mat[map(cursor)] = values;
				}
				
				@Override
				public void setIndexs(int[] indexs)
				{
					ids[map(cursor)] = indexs;
				}

				@Override
				public int getIndex()
				{
					return cursor;
				}

				private int map(int cursor)
				{
					// Test cursor k maps to row fb + k; for example, with fb = 3, cursors 0 to 2
					// give rows 3 to 5.
					return cursor+fb;
				}

				@Override
				public Instances getInstances() {
					
					return thiz;
				}
			};
		}
		else
		{
			instance = new Instance(){

				@Override
				public double getValue(int attrId)
				{
					return mat[map(cursor)][attrId];
				}

				@Override
				public double[] getValues()
				{
					return mat[map(cursor)];
				}
				
				@Override
				public void setValue(int attrId, double value)
				{
					mat[map(cursor)][attrId] = value;
				}

				@Override
				public void setValues(double[] values)
				{
					mat[map(cursor)] = values;
				}
				
				@Override
				public int getIndex()
				{
					return cursor;
				}

				private int map(int cursor)
				{
					return cursor + fb;
				}

				@Override
				public void setIndexs(int[] indexs)
				{
				}

				@Override
				public Instances getInstances() {
					return thiz;
				}

				@Override
				public int[] getIndexs() {
					return ids[map(cursor)];
				}
			};			
		}
	}
	
	public boolean isTrainModel()
	{
		return isTrain;
	}
	
	/**
	 * Every fold but the last spans fds rows, and the last fold takes all remaining rows. For
	 * example, with 10 rows and 3 folds, fds is 3 and fold 2 covers rows 6 to 9 with fs = 4. The
	 * views read these fields directly, so setFold takes effect without calling a set2 method
	 * again.
	 */
	public void setFold(int fold)
	{
		if(fold < foldNum - 1)
		{
			this.fb = fold * fds;
			this.fe = fb+fds;
			this.fs = fds;
		}
		else
		{
			this.fb = fold * fds;
			this.fe = mat.length;
			this.fs = fe - fb;
		}	
	}

	@Override
	public Iterator<Instance> iterator()
	{
		// Returns the iterator built by the last set2 call with its cursor rewound to -1, so only
		// one pass can be active at a time.
		this.cursor = -1;
		return iterator;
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
		if(isTrain)
			return mat.length - fs;
		else
			return fs;
	}

	@Override
	public Instance get(int index)
	{
		// Moves the shared cursor, which changes every Instance previously returned.
		this.cursor = index;
		return instance;
	}

	@Override
	public boolean isSparse()
	{
		return isSparse;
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
		// Replaces both arrays without recomputing fds, fb, fe or fs, so the fold bounds still
		// follow the old row count until setFoldNum is called.
		this.ids = ids;
		this.mat = mat;
	}
}

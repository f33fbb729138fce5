import weka.core.SparseInstance;

/**
 * Sparse instance wrapper that hides the special nominal attribute (it always returns 0)
 * and instead exposes one extra entry per value of that attribute after the regular attributes:
 * the entry matching the instance's value of the special attribute returns 1, all others 0.
 */
public class DBRSparseInstance extends SparseInstance {

	private int special;
	private int indexOfSpecial;
	private int numExtra;
	private int label;

	public DBRSparseInstance(SparseInstance instance,
			int specialNominalAttributeIndex) {
		super(instance);
		this.special=specialNominalAttributeIndex;
		// There is one extra attribute per value of the special attribute, placed directly after
		// the m_NumAttributes regular ones.
		this.numExtra=instance.attribute(specialNominalAttributeIndex).numValues();
		this.indexOfSpecial = instance.locateIndex(special);
		// A special value of 0 is not stored; the position found then belongs to another attribute.
		if(indexOfSpecial>=0 && instance.index(indexOfSpecial)!=special) indexOfSpecial=-1;
		// The special value is read once here. E.g. with 10 attributes and label 2, value(12)
		// returns 1 and value(11) returns 0.
		this.label=(int) super.value(special);
	}

	@Override
	public double value(int attIndex) {
		if(attIndex==special) return 0;
		// Indices past the extra attributes log an error and return 0 instead of throwing.
		if(attIndex>=m_NumAttributes){
			if(attIndex<m_NumAttributes+numExtra){
				if(attIndex==m_NumAttributes+label) return 1;
				else return 0.0;
			} else {
				System.err.println("ERROR: index of DBRSparseInstance out of bounds");
				return 0;
			}
		} else {
			return super.value(attIndex);
		}
	}
	
	@Override
	public double valueSparse(int indexOfIndex) {
		if(indexOfIndex==indexOfSpecial) return 0; // special = label = deselected
		if(indexOfIndex==m_Indices.length) return 1; // extra last value = selected
		if(indexOfIndex>m_Indices.length){
			System.err.println("ERROR: index of DBRSparseInstance out of bounds");
			return 0;
		}
		return super.valueSparse(indexOfIndex);
	}

}

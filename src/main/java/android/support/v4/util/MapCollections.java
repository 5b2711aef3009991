package android.support.v4.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

abstract class MapCollections<K, V> {
	
	/**
	 * Views are created on first request by getEntrySet(), getKeySet() and getValues() and then
	 * reused, so each call returns the same object over the live rows.
	 */
	MapCollections<K, V>.EntrySet mEntrySet;//实体
	MapCollections<K, V>.KeySet mKeySet;//键
	MapCollections<K, V>.ValuesCollection mValues;//值组
	
	//特殊的方法,用户返回数的大小,这里只是给一个声明
	protected abstract int colGetSize();
	protected abstract Object colGetEntry(int index, int offset);
	protected abstract V colSetValue(int index, V value);
	protected abstract void colRemoveAt(int index);
	protected abstract void colPut(K key, V value);
	protected abstract void colClear();
	protected abstract int colIndexOfValue(Object value);
	protected abstract int colIndexOfKey(Object key);
	protected abstract Map<K, V> colGetMap();//用于返回Map类型的
	
	//上面都是抽象方法
	//Collection 的默认
	public Object[] toArrayHelper(int offset)
	{
		// Copies column offset of every row; with 3 rows and offset 1 the result has length 3.
		int size = colGetSize();//得到数据的个数
		Object[] result = new Object[size];//设立这么大的一个实例化类数组
		for (int i = 0; i < size; i++)//遍历数组列表
		{
			result[i] = colGetEntry(i, offset);//把当前数据添加到数组当中
		}
		return result;
	}
	//Collection 的泛型方法
	public <T> T[] toArrayHelper(T[] array, int offset) {
		int i;
		T[] result;
		int size = colGetSize();
		// Follows the toArray(T[]) contract: a shorter array is replaced by a new one of the same
		// component type sized to the row count.
		if (array.length < size) {
			result = (T[]) Array.newInstance(array.getClass().getComponentType(), size);
		} else {
			result = array;
		}
		for (i = 0; i < size; i++) {
			result[i] = (T) colGetEntry(i, offset);
		}
		// A larger array gets null right after the last element: length 5 with 3 rows sets index 3
		// to null.
		if (result.length > size) {
			result[size] = null;
		}
		return result;
	}
	//Set的默认equals方法
	public static <T> boolean equalsSetHelper(Set<T> thisSet, Object obj) {
		boolean equal = true;
		// Sets are equal when sizes match and this set contains all of obj; NullPointerException
		// or ClassCastException from containsAll counts as unequal instead of escaping.
		if (thisSet == obj) {
			equal = true;
		} else if (obj instanceof Set) {
			Set<T> set = (Set<T>) obj;//转换为set
			try {
				//设置的个数和内容都相同
				if (thisSet.size() == set.size()) {
					if (!thisSet.containsAll(set)) {
						equal = false;
					}
				} else {
					equal = false;
				}
			} catch (NullPointerException e) {
				equal = false;
			} catch (ClassCastException e2) {
				equal = false;
			}
		} else {
			equal = false;
		}
		return equal;
	}
	//Map的默认方法
	public static <K, V> boolean containsAllHelper(Map<K, V> map, Collection<?> collection)//Map中含有全部的key
	{
		for (Object contains : collection) {
			if (!map.containsKey(contains)) {
				return false;
			}
		}
		return true;
	}
	//Map的默认方法
	public static <K, V> boolean removeAllHelper(Map<K, V> map, Collection<?> collection)//Map根据key删除数据
	{
		// Reports a change only when the size differs, so keys absent from the map give false.
		int size = map.size();//得到当前map的大小
		Iterator<?> it = collection.iterator();
		while (it.hasNext()) {
			map.remove(it.next());
		}
		if (size != map.size()) {
			return true;
		}
		return false;
	}
	//Map的默认方法
	public static <K, V> boolean retainAllHelper(Map<K, V> map, Collection<?> collection) {
		//得到map的大小
		int size = map.size();
		//获取map中的全部key到Iterator的实例化对象里面
		Iterator<K> it = map.keySet().iterator();
		// Removes through the key-set iterator so the map itself shrinks while being walked.
		while (it.hasNext()) {
			if (!collection.contains(it.next())) {
				it.remove();
			}
		}
		if (size != map.size()) {
			return true;
		}
		return false;
	}
	//返回Collection类型
	public Collection<V> getValues()
	{
		if (mValues == null) {
			mValues = new ValuesCollection();
		}
		return mValues;
	}

	//返回一组Set类型,主要是关于Map里面的key值
	public Set<K> getKeySet()
	{
		if (mKeySet == null) {
			mKeySet = new KeySet();
		}
		return mKeySet;
	}

	//返回一组Set类型
	public Set<Map.Entry<K, V>> getEntrySet() {
		if (mEntrySet == null) {
			mEntrySet = new EntrySet();
		}
		return mEntrySet;
	}
	/**
	 * Iterator over one column of the rows, chosen by mOffset. Row count mSize is read once; only
	 * this iterator's remove() adjusts it, and remove() is allowed once per next().
	 */
	final class ArrayIterator<T> implements Iterator<T> {
		boolean mCanRemove = false;
		final int mOffset;
		int mIndex;
		int mSize;

		ArrayIterator(int offset) {
			mOffset = offset;
			mSize = colGetSize();
		}
		public boolean hasNext() {
			return mIndex < mSize ? true : false;
		}

		public T next() {
			if (hasNext()) {
				Object colValue = colGetEntry(mIndex, mOffset);
				mIndex++;
				mCanRemove = true;
				return (T) colValue;
			}
			throw new NoSuchElementException();
		}

		public void remove() {
			if (mCanRemove) {
				// Stepping back before removing keeps the cursor on the freed slot: after reading
				// row 2, mIndex is 3; removing row 2 sets mIndex to 2, so the row that shifted into
				// 2 is read next and none is skipped.
				mIndex--;
				mSize--;
				mCanRemove = false;
				colRemoveAt(mIndex);
				return;
			}
			throw new IllegalStateException();
		}
	}
	/**
	 * The iterator returns itself as the Map.Entry, so each returned entry reflects the current
	 * row mIndex and changes on the next call to next().
	 */
	final class MapIterator implements Iterator, Map.Entry<K, V> {
		int mIndex;
		/**
		 * mEnd holds the last row index: with 4 rows hasNext() holds while mIndex < 3, so mIndex
		 * runs 0 to 3.
		 */
		int mEnd = (colGetSize() - 1);
		boolean mEntryValid = false;
		MapIterator() {
			// mIndex starts before the first row; next() moves it forward before returning.
			mIndex = -1;
		}
		public Map.Entry<K, V> nextEntry() {
			if (hasNext()) {
				mIndex++;
				mEntryValid = true;
				return this;
			}
			throw new NoSuchElementException();
		}
		public final boolean equals(Object obj) {
			// Entry methods throw until next() has been called, and again after remove(), since
			// row mIndex is then no longer the entry returned.
			if (!mEntryValid) {
				throw new IllegalStateException("This container does not support retaining Map.Entry objects");
			} else if (!(obj instanceof Map.Entry)) {
				return false;
			} else {
				Map.Entry entry = (Map.Entry) obj;
				return ContainerHelpers.equal(entry.getKey(), colGetEntry(mIndex, 0)) && ContainerHelpers.equal(entry.getValue(), colGetEntry(mIndex, 1));
			}
		}

		public K getKey() {
			if (mEntryValid) {
				return (K) colGetEntry(mIndex, 0);
			}
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}
		public V getValue() {
			if (mEntryValid) {
				return (V) colGetEntry(mIndex, 1);
			}
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}
		public boolean hasNext() {
			return mIndex < mEnd ? true : false;
		}
		public final int hashCode() {
			if (!mEntryValid) {
				throw new IllegalStateException("This container does not support retaining Map.Entry objects");
			} else {
				Object colValue = colGetEntry(mIndex, 0);
				Object colValue2 = colGetEntry(mIndex, 1);
				// Key hash XOR value hash, null counted as 0, as Map.Entry requires.
				return (colValue == null ? 0 : colValue.hashCode()) ^ (colValue2 == null ? 0 : colValue2.hashCode());
			}
		}
		public Object next() {
			return nextEntry();
		}
		public void remove() {
			if (mEntryValid) {
				// After removal mIndex and mEnd both drop by one, so the next call lands on the row
				// that shifted into the freed index.
				colRemoveAt(mIndex);
				mIndex--;
				mEnd--;
				mEntryValid = false;
				return;
			}
			throw new IllegalStateException();
		}
		public V setValue(V v) {
			if (mEntryValid) {
				return colSetValue(mIndex, v);
			}
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}
		public final String toString() {
			return getKey() + "=" + getValue();
		}
	}
	//EntrySet的set集合
	final class EntrySet implements Set<Map.Entry<K, V>> {
		EntrySet() {
		}

		/**
		 * Single adds are unsupported; addAll goes through colPut(K, V) instead.
		 */
		public boolean addEntry(Map.Entry<K, V> entry) {
			throw new UnsupportedOperationException();
		}

		//true 表示数据的改变了，false自然就是没有改变
		public boolean add(Map.Entry<K, V> entry) {
			return addEntry(entry);
		}

		public boolean addAll(Collection<? extends Map.Entry<K, V>> collection) {
			//得到原来的大小
			int size = colGetSize();
			//遍历整个赋值进去的Collection
			for (Map.Entry<K, V> entry : collection) {
				//每个Entry对象的key-value都放进容器当中
				colPut(entry.getKey(), entry.getValue());
			}
			// Change is judged only by comparing row counts before and after.
			if (size != colGetSize()) {
				return true;
			}
			return false;
		}

		//置空
		public void clear() {
			//调用回集合子类的colClear方法
			colClear();
		}

		public boolean contains(Object obj) {
			if (obj instanceof Map.Entry) {
				Map.Entry entry = (Map.Entry) obj;
				//找到对应的角标
				int indexOfKey = colIndexOfKey(entry.getKey());
				//小于0表示不存在
				if (indexOfKey < 0) {
					return false;
				}
				//如果找得到
				return ContainerHelpers.equal(colGetEntry(indexOfKey, 1), entry.getValue());
			}
			return false;
		}

		public boolean containsAll(Collection<?> collection) {
			for (Object contains : collection) {
				if (!contains(contains)) {
					return false;
				}
			}
			return true;
		}

		public boolean equals(Object obj) {
			return equalsSetHelper(this, obj);
		}

		//求hash值
		public int hashCode() {
			int result = 0;
			//得到Map的大小
			int last = colGetSize() - 1;
			// Sum of key-hash XOR value-hash per row, nulls as 0, as the Set and Map.Entry
			// contracts ask, so equal sets built elsewhere hash alike.
			for (int i = last; i >= 0; i--) {
				Object colValue = colGetEntry(i, 0);
				Object colValue2 = colGetEntry(i, 1);
				result += (colValue == null ? 0 : colValue.hashCode()) ^ (colValue2 == null ? 0 : colValue2.hashCode());
			}
			return result;
		}

		public boolean isEmpty() {
			return colGetSize() == 0 ? true : false;
		}

		public Iterator<Map.Entry<K, V>> iterator() {
			return new MapIterator();
		}

		public boolean remove(Object obj) {
			throw new UnsupportedOperationException();
		}

		public boolean removeAll(Collection<?> collection) {
			throw new UnsupportedOperationException();
		}

		public boolean retainAll(Collection<?> collection) {
			throw new UnsupportedOperationException();
		}

		public int size() {
			return colGetSize();
		}

		public Object[] toArray() {
			throw new UnsupportedOperationException();
		}

		public <T> T[] toArray(T[] tArr) {
			throw new UnsupportedOperationException();
		}
	}
	final class KeySet implements Set<K> {
		KeySet() {
		}
		public boolean add(K k) {
			throw new UnsupportedOperationException();
		}
		public boolean addAll(Collection<? extends K> collection) {
			throw new UnsupportedOperationException();
		}
		public void clear() {
			colClear();
		}
		public boolean contains(Object obj) {
			return colIndexOfKey(obj) >= 0 ? true : false;
		}
		public boolean containsAll(Collection<?> collection) {
			return containsAllHelper(colGetMap(), collection);
		}
		public boolean equals(Object obj) {
			return equalsSetHelper(this, obj);
		}
		public int hashCode() {
			int result = 0;
			int last = colGetSize() - 1;
			for (int i = last; i >= 0; i--) {
				Object colValue = colGetEntry(i, 0);
				result += colValue == null ? 0 : colValue.hashCode();
			}
			return result;
		}
		public boolean isEmpty() {
			return colGetSize() == 0 ? true : false;
		}
		public Iterator<K> iterator() {
			// Column 0 is the one read as the key elsewhere.
			return new ArrayIterator<>(0);
		}
		public boolean remove(Object obj) {
			int indexOfKey = colIndexOfKey(obj);
			if (indexOfKey < 0) {
				return false;
			}
			colRemoveAt(indexOfKey);
			return true;
		}
		public boolean removeAll(Collection<?> collection) {
			return removeAllHelper(colGetMap(), collection);
		}
		public boolean retainAll(Collection<?> collection) {
			return retainAllHelper(colGetMap(), collection);
		}
		public int size() {
			return colGetSize();
		}
		public Object[] toArray() {
			return toArrayHelper(0);
		}
		public <T> T[] toArray(T[] tArr) {
			return toArrayHelper(tArr, 0);
		}
	}
	final class ValuesCollection implements Collection<V> {
		ValuesCollection() {
		}
		public boolean add(V v) {
			throw new UnsupportedOperationException();
		}

		public boolean addAll(Collection<? extends V> collection) {
			throw new UnsupportedOperationException();
		}
		//置空
		public void clear() {
			colClear();
		}

		//查看collection当中是否存在这样的一个数据
		public boolean contains(Object obj) {
			return colIndexOfValue(obj) >= 0 ? true : false;
		}

		public boolean containsAll(Collection<?> collection) {
			for (Object contains : collection) {
				if (!contains(contains)) {
					return false;
				}
			}
			return true;
		}

		public boolean isEmpty() {
			return colGetSize() == 0 ? true : false;
		}

		public Iterator<V> iterator() {
			// Column 1 is the one read as the value elsewhere.
			return new ArrayIterator<>(1);
		}

		public boolean remove(Object obj) {
			// Removes a single row, at the index colIndexOfValue(obj) returns.
			int indexOfValue = colIndexOfValue(obj);
			if (indexOfValue < 0) {
				return false;
			}
			colRemoveAt(indexOfValue);
			return true;
		}

		public boolean removeAll(Collection<?> collection) {
			int i = 0;
			int size = colGetSize();
			boolean changed = false;
			// After removing row i, both i and size step back so the shifted row is tested:
			// removing index 1 of 4 re-tests index 1 with 3 rows left.
			while (i < size) {
				if (collection.contains(colGetEntry(i, 1))) {
					colRemoveAt(i);
					i--;
					size--;
					changed = true;
				}
				i++;
			}
			return changed;
		}

		public boolean retainAll(Collection<?> collection) {
			int i = 0;
			int size = colGetSize();
			boolean changed = false;
			while (i < size) {
				if (!collection.contains(colGetEntry(i, 1))) {
					colRemoveAt(i);
					i--;
					size--;
					changed = true;
				}
				i++;
			}
			return changed;
		}

		public int size() {
			return colGetSize();
		}

		public Object[] toArray() {
			return toArrayHelper(1);
		}

		public <T> T[] toArray(T[] tArr) {
			return toArrayHelper(tArr, 1);
		}
	}
}

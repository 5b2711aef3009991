package android.support.v4.b;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

abstract class d<K, V> {
	
	/**
	 * Views are created on first request by d(), e() and f() and then reused, so each call returns
	 * the same object over the live rows.
	 */
	d<K, V>.b_2 b;//实体
	d<K, V>.c c_3;//键
	d<K, V>.e d_3;//值组
	
	//特殊的方法,用户返回数的大小,这里只是给一个声明
	protected abstract int a();
	protected abstract Object a(int i, int j);
	protected abstract V a(int i, V v);
	protected abstract void a(int i);
	protected abstract void a(K k, V v);
	protected abstract void c();
	protected abstract int b(Object obj);
	protected abstract int a(Object obj);
	protected abstract Map<K, V> b();//用于返回Map类型的
	
	//上面都是抽象方法
	//Collection 的默认
	public Object[] b(int i)
	{
		// Copies column i of every row; with 3 rows and i = 1 the result has length 3.
		int i2 = a();//得到数据的个数
		Object[] objArr = new Object[i2];//设立这么大的一个实例化类数组
		for (int i3 = 0; i3 < i2; i3++)//遍历数组列表
		{
			objArr[i3] = a(i3, i);//把当前数据添加到数组当中
		}
		return objArr;
	}
	//Collection 的泛型方法
	public <T> T[] a(T[] tArr, int i) {
		int i3;
		T[] tArr3;
		int i2 = a();
		// Follows the toArray(T[]) contract: a shorter array is replaced by a new one of the same
		// component type sized to the row count.
		if (tArr.length < i2) {
			tArr3 = (T[]) Array.newInstance(tArr.getClass().getComponentType(), i2);
		} else {
			tArr3 = tArr;
		}
		for (i3 = 0; i3 < i2; i3++) {
			tArr3[i3] = (T) a(i3, i);
		}
		// A larger array gets null right after the last element: length 5 with 3 rows sets index 3
		// to null.
		if (tArr3.length > i2) {
			tArr3[i2] = null;
		}
		return tArr3;
	}
	//Set的默认equals方法
	public static <T> boolean a(Set<T> thisSet, Object obj) {
		boolean z = true;
		// Sets are equal when sizes match and this set contains all of obj; NullPointerException
		// or ClassCastException from containsAll counts as unequal instead of escaping.
		if (thisSet == obj) {
			z = true;
		} else if (obj instanceof Set) {
			Set<T> set = (Set<T>) obj;//转换为set
			try {
				//设置的个数和内容都相同
				if (thisSet.size() == set.size()) {
					if (!thisSet.containsAll(set)) {
						z = false;
					}
				} else {
					z = false;
				}
			} catch (NullPointerException e) {
				z = false;
			} catch (ClassCastException e2) {
				z = false;
			}
		} else {
			z = false;
		}
		return z;
	}
	//Map的默认方法
	public static <K, V> boolean a(Map<K, V> map, Collection<?> collection)//Map中含有全部的key
	{
		for (Object contains : collection) {
			if (!map.containsKey(contains)) {
				return false;
			}
		}
		return true;
	}
	//Map的默认方法
	public static <K, V> boolean b(Map<K, V> map, Collection<?> collection)//Map根据key删除数据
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
	public static <K, V> boolean c(Map<K, V> map, Collection<?> collection) {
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
	public Collection<V> f()
	{
		if (d_3 == null) {
			d_3 = new e();
		}
		return d_3;
	}

	//返回一组Set类型,主要是关于Map里面的key值
	public Set<K> e()
	{
		if (c_3 == null) {
			c_3 = new c();
		}
		return c_3;
	}

	//返回一组Set类型
	public Set<Map.Entry<K, V>> d() {
		if (b == null) {
			b = new b_2();
		}
		return b;
	}
	/**
	 * Iterator over one column of the rows, chosen by a. Row count b is read once; only this
	 * iterator's remove() adjusts it, and remove() is allowed once per next().
	 */
	final class a_2<T> implements Iterator<T> {
		boolean d = false;
		final int a;
		int c;
		int b;

		a_2(int i) {
			a = i;
			b = d.this.a();
		}
		public boolean hasNext() {
			return c < b ? true : false;
		}

		public T next() {
			if (hasNext()) {
				Object colValue = d.this.a(c, a);
				c++;
				d = true;
				return (T) colValue;
			}
			throw new NoSuchElementException();
		}

		public void remove() {
			if (d) {
				// Stepping back before removing keeps the cursor on the freed slot: after reading
				// row 2, c is 3; removing row 2 sets c to 2, so the row that shifted into 2 is
				// read next and none is skipped.
				c--;
				b--;
				d = false;
				d.this.a(c);
				return;
			}
			throw new IllegalStateException();
		}
	}
	/**
	 * The iterator returns itself as the Map.Entry, so each returned entry reflects the current
	 * row b and changes on the next call to next().
	 */
	final class d_2 implements Iterator, Map.Entry<K, V> {
		int b;
		/**
		 * a holds the last row index: with 4 rows hasNext() holds while b < 3, so b runs 0 to 3.
		 */
		int a = (d.this.a() - 1);
		boolean c_3 = false;
		d_2() {
			// b starts before the first row; next() moves it forward before returning.
			b = -1;
		}
		public Map.Entry<K, V> a() {
			if (hasNext()) {
				b++;
				c_3 = true;
				return this;
			}
			throw new NoSuchElementException();
		}
		public final boolean equals(Object obj) {
			// Entry methods throw until next() has been called, and again after remove(), since
			// row b is then no longer the entry returned.
			if (!c_3) {
				throw new IllegalStateException("This container does not support retaining Map.Entry objects");
			} else if (!(obj instanceof Map.Entry)) {
				return false;
			} else {
				Map.Entry entry = (Map.Entry) obj;
				return android.support.v4.b.c.a(entry.getKey(), d.this.a(b, 0)) && android.support.v4.b.c.a(entry.getValue(), d.this.a(b, 1));
			}
		}

		public K getKey() {
			if (c_3) {
				return (K) d.this.a(b, 0);
			}
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}
		public V getValue() {
			if (c_3) {
				return (V) d.this.a(b, 1);
			}
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}
		public boolean hasNext() {
			return b < a ? true : false;
		}
		public final int hashCode() {
			if (!c_3) {
				throw new IllegalStateException("This container does not support retaining Map.Entry objects");
			} else {
				Object colValue = d.this.a(b, 0);
				Object colValue2 = d.this.a(b, 1);
				// Key hash XOR value hash, null counted as 0, as Map.Entry requires.
				return (colValue == null ? 0 : colValue.hashCode()) ^ (colValue2 == null ? 0 : colValue2.hashCode());
			}
		}
		public Object next() {
			return a();
		}
		public void remove() {
			if (c_3) {
				// After removal b and a both drop by one, so the next call lands on the row that
				// shifted into the freed index.
				d.this.a(b);
				b--;
				a--;
				c_3 = false;
				return;
			}
			throw new IllegalStateException();
		}
		public V setValue(V v) {
			if (c_3) {
				return d.this.a(b, v);
			}
			throw new IllegalStateException("This container does not support retaining Map.Entry objects");
		}
		public final String toString() {
			return getKey() + "=" + getValue();
		}
	}
	//EntrySet的set集合
	final class b_2 implements Set<Map.Entry<K, V>> {
		b_2() {
		}

		/**
		 * Single adds are unsupported; addAll goes through a(K, V) instead.
		 */
		public boolean a(Map.Entry<K, V> entry) {
			throw new UnsupportedOperationException();
		}

		//true 表示数据的改变了，false自然就是没有改变
		public boolean add(Map.Entry<K, V> entry) {
			return a(entry);
		}

		public boolean addAll(Collection<? extends Map.Entry<K, V>> collection) {
			//得到原来的大小
			int size = d.this.a();
			//遍历整个赋值进去的Collection
			for (Map.Entry<K, V> entry : collection) {
				//每个Entry对象的key-value都放进容器当中
				d.this.a(entry.getKey(), entry.getValue());
			}
			// Change is judged only by comparing row counts before and after.
			if (size != d.this.a()) {
				return true;
			}
			return false;
		}

		//置空
		public void clear() {
			//调用回集合子类的c方法
			d.this.c();
		}

		public boolean contains(Object obj) {
			if (obj instanceof Map.Entry) {
				Map.Entry entry = (Map.Entry) obj;
				//找到对应的角标
				int indexOfKey = d.this.a(entry.getKey());
				//小于0表示不存在
				if (indexOfKey < 0) {
					return false;
				}
				//如果找得到
				return android.support.v4.b.c.a(d.this.a(indexOfKey, 1), entry.getValue());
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
			return d.a(this, obj);
		}

		//求hash值
		public int hashCode() {
			int i = 0;
			//得到Map的大小
			int i2 = d.this.a() - 1;
			// Sum of key-hash XOR value-hash per row, nulls as 0, as the Set and Map.Entry
			// contracts ask, so equal sets built elsewhere hash alike.
			for (int i3 = i2; i3 >= 0; i3--) {
				Object colValue = d.this.a(i3, 0);
				Object colValue2 = d.this.a(i3, 1);
				i += (colValue == null ? 0 : colValue.hashCode()) ^ (colValue2 == null ? 0 : colValue2.hashCode());
			}
			return i;
		}

		public boolean isEmpty() {
			return d.this.a() == 0 ? true : false;
		}

		public Iterator<Map.Entry<K, V>> iterator() {
			return new d_2();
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
			return d.this.a();
		}

		public Object[] toArray() {
			throw new UnsupportedOperationException();
		}

		public <T> T[] toArray(T[] tArr) {
			throw new UnsupportedOperationException();
		}
	}
	final class c implements Set<K> {
		c() {
		}
		public boolean add(K k) {
			throw new UnsupportedOperationException();
		}
		public boolean addAll(Collection<? extends K> collection) {
			throw new UnsupportedOperationException();
		}
		public void clear() {
			d.this.c();
		}
		public boolean contains(Object obj) {
			return d.this.a(obj) >= 0 ? true : false;
		}
		public boolean containsAll(Collection<?> collection) {
			return d.a(d.this.b(), collection);
		}
		public boolean equals(Object obj) {
			return d.a(this, obj);
		}
		public int hashCode() {
			int i = 0;
			int i2 = d.this.a() - 1;
			for (int i3 = i2; i3 >= 0; i3--) {
				Object colValue = d.this.a(i3, 0);
				i += colValue == null ? 0 : colValue.hashCode();
			}
			return i;
		}
		public boolean isEmpty() {
			return d.this.a() == 0 ? true : false;
		}
		public Iterator<K> iterator() {
			// Column 0 is the one read as the key elsewhere.
			return new a_2<>(0);
		}
		public boolean remove(Object obj) {
			int indexOfKey = d.this.a(obj);
			if (indexOfKey < 0) {
				return false;
			}
			d.this.a(indexOfKey);
			return true;
		}
		public boolean removeAll(Collection<?> collection) {
			return d.b(d.this.b(), collection);
		}
		public boolean retainAll(Collection<?> collection) {
			return d.c(d.this.b(), collection);
		}
		public int size() {
			return d.this.a();
		}
		public Object[] toArray() {
			return d.this.b(0);
		}
		public <T> T[] toArray(T[] tArr) {
			return d.this.a(tArr, 0);
		}
	}
	final class e implements Collection<V> {
		e() {
		}
		public boolean add(V v) {
			throw new UnsupportedOperationException();
		}

		public boolean addAll(Collection<? extends V> collection) {
			throw new UnsupportedOperationException();
		}
		//置空
		public void clear() {
			d.this.c();
		}

		//查看collection当中是否存在这样的一个数据
		public boolean contains(Object obj) {
			return d.this.b(obj) >= 0 ? true : false;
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
			return d.this.a() == 0 ? true : false;
		}

		public Iterator<V> iterator() {
			// Column 1 is the one read as the value elsewhere.
			return new a_2<>(1);
		}

		public boolean remove(Object obj) {
			// Removes a single row, at the index b(obj) returns.
			int indexOfValue = d.this.b(obj);
			if (indexOfValue < 0) {
				return false;
			}
			d.this.a(indexOfValue);
			return true;
		}

		public boolean removeAll(Collection<?> collection) {
			int i = 0;
			int i2 = d.this.a();
			boolean z = false;
			// After removing row i, both i and i2 step back so the shifted row is tested: removing
			// index 1 of 4 re-tests index 1 with 3 rows left.
			while (i < i2) {
				if (collection.contains(d.this.a(i, 1))) {
					d.this.a(i);
					i--;
					i2--;
					z = true;
				}
				i++;
			}
			return z;
		}

		public boolean retainAll(Collection<?> collection) {
			int i = 0;
			int i2 = d.this.a();
			boolean z = false;
			while (i < i2) {
				if (!collection.contains(d.this.a(i, 1))) {
					d.this.a(i);
					i--;
					i2--;
					z = true;
				}
				i++;
			}
			return z;
		}

		public int size() {
			return d.this.a();
		}

		public Object[] toArray() {
			return d.this.b(1);
		}

		public <T> T[] toArray(T[] tArr) {
			return d.this.a(tArr, 1);
		}
	}
}

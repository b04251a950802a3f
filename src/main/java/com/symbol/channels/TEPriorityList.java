/*
 * Wraps an ArrayList whose order changes only when sort() runs: add appends unsorted, while
 * removeFirst, removeLast and arrange sort by the constructor's comparator first. toArrayList
 * returns the live backing list, so edits through it change this object.
 */
package com.symbol.channels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class TEPriorityList <E>{
    ArrayList<E> list = new ArrayList<E>();
    Comparator<E> comparator;

    public TEPriorityList(Comparator<E> c) {
    	this.comparator = c;
	}

    public ArrayList<E> toArrayList()
    {
    	return list;
    }
    
    public void add(E obj) {
	list.add(obj);
    }

    public void remove(E obj) {
	list.remove(obj);
    }

    public Iterator<E> iterator() {
	return list.iterator();
    }

    public int getObjectIndex(E obj) {
	return list.indexOf(obj);
    }

    public int size()  {
	return list.size();	
    }
    
    public E getObjectAt(int index) {
    	// Returns null for any index at or past the end, but a negative index still throws from
    	// list.get.
    	return list.size() > index ? list.get(index) : null;
    }

    protected void sort() {
	// With a null comparator the list keeps insertion order.
	if (comparator != null) {
	    Collections.sort(list, comparator);
	}
    }

	public void removeAll() {
		list.clear();
	}


	public void clear() {
        list.clear();
	}
	
	public void removeFirst() {	    
	    sort();
	    if ( list.size() > 0)
	    {
	    	list.remove(list.get(0));
	    }
	}

	public void removeLast() {
	    sort();
	    if ( list.size() > 0)
	    {
	    	list.remove(list.size()-1);
	    }
	}
	
	public void arrange(){
		sort();
	}
}

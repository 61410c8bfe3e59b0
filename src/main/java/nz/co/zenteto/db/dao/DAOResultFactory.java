package nz.co.zenteto.db.dao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A DAO specific factory for turning database results into
 * objects. Is iterable and closes its resources automatically
 * when all results are returned.
 * However it is still necessary to get a cursor for the result
 * set and loop through it.
 * 
 */
public class DAOResultFactory<E> implements Iterable<E>, Iterator<E> {
	/**
	 * The cursor is moved to the first row in the constructor, so an empty result is already
	 * after-last.
	 */
	Cursor results;
	DAOResultIterator<E> dao;
	int interation;
	
	public DAOResultFactory(Cursor result, DAOResultIterator<E> dao){
		this.results = result;
		this.dao = dao;
		this.results.moveToFirst();
		this.interation = 0;
	}
	
	/**
	 * Reads one row and closes the cursor straight away, so no further rows can be read after it.
	 */
	public E nextSingle(){
		E returnValue = dao.getResultFromRow(results);
		results.moveToNext();
		interation++;
		cleanup();
		return returnValue;
	}
	
	@Override
	public boolean hasNext() {
		// The cursor is closed as soon as hasNext finds no more rows, so a for-each loop that runs
		// to the end needs no close call.
		if(results == null){
			return false;
		}else{
		boolean returnValue = !results.isAfterLast();
		
		if(!returnValue){
			cleanup();
		}
		
			return returnValue;
		}
	}

	@Override
	public void remove() {
		
	}
	
	public List<E> toArray(){
		List<E> returnValue = new ArrayList<E>();
		while(hasNext()){
			returnValue.add(next());
		}
		
		return returnValue;
	}
	
	/**
	 * Must be called before the cursor is closed by iteration or nextSingle.
	 */
	public int getCount(){
		return this.results.getCount();
	}
	
	public int getIteration(){
		return this.interation;
	}
	
	protected void cleanup(){
		this.results.close();
	}

	public E getSingleResult(){
		E returnValue = null;
		if(hasNext()){
			returnValue = nextSingle();
		}
		
		return returnValue;
	}
	
	/**
	 * Does not check hasNext first; call it only after hasNext returned true.
	 */
	@Override
	public E next() {
		E returnValue = dao.getResultFromRow(results);
		results.moveToNext();
		interation++;
		return returnValue;
	}


	public void close() {
		cleanup();		
	}


	/**
	 * Returns itself, so it can be iterated only once; a second loop sees the exhausted, closed
	 * cursor.
	 */
	@Override
	public Iterator<E> iterator() {
		return this;
	}
}

/*
 * Static helpers that turn collections, arrays, JDBC result sets, organisation trees and dates
 * into lists or strings. The only shared state is the fixed weekday table used by the long date
 * format; every other method works only on its arguments.
 */
package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.org.model.IECTreeNodeForOrg;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 常见数据结构的一些转换操作
 */
public class ConversionService 
{
	
	  /**
	   * Indexed by Calendar.DAY_OF_WEEK minus one, because that field runs from 1 for Sunday to 7
	   * for Saturday.
	   */
	  private static String weeks[] = { "星期日",  "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	
	/**
	 * 在<code>str</code>中查找<code>key</code>关键字。
	 * @return 如果存在返回<code>true</code>
	 */
	public static boolean isInString(String str, String key) 
	{
		// Wrapping both sides in commas makes this a whole-item match in a comma list. For str
		// "a,bc", key "b" is false because ",a,bc," has no ",b,"; key "bc" is true.
		int index = ("," + str + ",").indexOf("," + key + ",");
		if (index >= 0) 
			return true;
		else
			return false;
	}
	
	public static List setToList( Set set )
	{
		if( set != null && !set.isEmpty())
		{
			Object objects[] = set.toArray();
			return ConversionService.arrayToList(objects);
		}
		
		// Returns null rather than an empty list for null or empty input, as arrayToList also
		// does, so callers must check for null.
		return null;
	}
	
	public static List arrayToList( Object[] objects )
	{
		if( objects != null && objects.length != 0 )
		{	
			List list = new ArrayList();
			for( int i=0; i<objects.length; i++ )
			{
				Object obj = objects[i];
				list.add(obj);
			}
			return list;
		}
		else
			return null;
	}
	
	public static String arrayToString( String[] strs )
	{
		return ConversionService.arrayToString(strs,",");
	}
	
	public static String arrayToString( String[] strs,String split )
	{
		String arrayString = "";
		for( int i=0; i<strs.length; i++ )
		{
			// A separator is added based on whether the result is still empty, not on the index.
			// So leading empty elements vanish: {"","a","b"} gives "a,b". A null array throws.
			if( arrayString.equals("") )
				arrayString = strs[i];
			else
				arrayString += split+strs[i];
		}
		
		return arrayString;
	}
	
	public static String listToString( List list )
	{
		return ConversionService.listToString(list,",");
	}
	
	public static String listToString( List list,String split )
	{
		String listString = "";
		for( int i=0; i<list.size(); i++ )
		{
			// Same rule as arrayToString: leading elements whose toString is empty are dropped,
			// and a null element throws.
			if( listString.equals("") )
				listString = list.get(i).toString();
			else
				listString += split+list.get(i).toString();
		}
		
		return listString;
	}
	
	/**
	 * 当前树是否只有一个叶子。
	 */
	public static boolean isTreeSingleLeaf(IECTreeNodeForOrg rootTree)
	{
		// checkLeaf stops descending once it has found more than one leaf, so the count is exact
		// only when it is 0 or 1.
		int cc = checkLeaf(rootTree,0);
		if( cc == 1 )
			return true;
		
		return false;
	}
	
	private static int checkLeaf(IECTreeNodeForOrg tree,int count)
	{
		// Subtrees are skipped once two leaves are known. The loop at the current level still
		// counts its own leaves, so the result can exceed two.
		if( count>1 )
			return count ;
		
		for( int i=0; i<tree.getChildCount(); i++ )
		{
			IECTreeNodeForOrg subTree = (IECTreeNodeForOrg)tree.getChildren().get(i);
			if( subTree != null )
			{
				if( subTree.isLeaf()  )
				{
					count++;
				}
				else
					count = checkLeaf(subTree,count);
			}
		}
		return count;
	}
	
	/**
	 * 挑拣树的叶子树。
	 */
	public static List pickupLeaf(IECTreeNodeForOrg rootTree)
	{
    	List treeList = new ArrayList();
    	pickLeaf(rootTree,treeList);
		return treeList;
	}
	
	/**
	 * Walks depth-first in child order. The root itself is never added, and unlike checkLeaf a
	 * null child throws.
	 */
	private static void pickLeaf(IECTreeNodeForOrg tree,List treeList)
	{
		for( int i=0; i<tree.getChildCount(); i++ )
		{
			IECTreeNodeForOrg subTree = (IECTreeNodeForOrg)tree.getChildren().get(i);
			if( subTree.isLeaf() )
				treeList.add( subTree );
			else
				pickLeaf(subTree,treeList);
		}
	}
	
	/**
	 * 将ResultSet中的数据转换成保存List对象中，注意的是每个记录的类型是根据data type确定的。
	 * <p>目前的组件返回的数据类型按照oracle返回的数据类型，进行特殊处理：
	 * 		<br><code>BigDecimal</code>	转换<code>Integer</code>.
	 * 
	 * @param rs ResultSet对象
	 * @return 数据保持列表
	 */
	public static List resultSetToList(ResultSet rs)
	{
		List ret = new ArrayList();
		try  
		{
			int col = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				Object[] objects = new Object[col];
				for(int i = 1; i <= col; i++)
				{
					// Each BigDecimal becomes an Integer through intValue, so fractions are
					// dropped (12.7 becomes 12) and out-of-range values lose high-order bits.
					if (rs.getObject(i) instanceof BigDecimal)
						objects[i-1] = new Integer(((BigDecimal)rs.getObject(i)).intValue());
					else
						objects[i-1] = rs.getObject(i);
				}

				ret.add(objects);
			}
		}
		catch (SQLException e) 
		{
			// SQLException is rethrown unchecked. The ResultSet is not closed here, so the caller
			// remains its owner.
			throw new RuntimeException(e);
		}
		return ret;
	}
	
	
	  /**
	   * 转换Date成为可读的中文形式.<p>
	   *  结果列如：2004年11月16日 星期二 6:45:54
	   * @param date 需要转换的日期变量.
	   * @return 返回转换好的字符串.
	   */
	  public static String DateToString(Date date) 
	  {
			Calendar cal = Calendar.getInstance();
		  
	      cal.setTime(date);
	      int year = cal.get(Calendar.YEAR);
	      int month = cal.get(Calendar.MONTH) + 1;
	      int day = cal.get(Calendar.DATE);
	      int week = cal.get(Calendar.DAY_OF_WEEK);

	      int hour = cal.get(Calendar.HOUR_OF_DAY);
	      int minut = cal.get( Calendar.MINUTE );
	      int second = cal.get(Calendar.SECOND);
	      // Numbers are not zero-padded: 6:05:04 prints as 6:5:4, and a null date throws in
	      // setTime.
	      return year + "年" + month +"月" + day + "日 "+ ConversionService.weeks[week-1]+" "
	    	  			+hour+":"+minut+":"+second;
	   }
	  
	  /**
	  	<li> 将<code>date</code>转换字符串。
	  	<li>结果如：2004-11-16 06:45:54
	  	* @param date 需要转换的日期变量.
	  	* @param split 日期间的连接符,如‘-’、‘/’。
	  	* @param hasTime 是否需要时间显示,如<code>hasTime</code>为<code>true</code>，则
	  	*                  当前日期返回的形式为：2004-11-16 06:45:54 。 否则为：2004-11-16
	  	  */
	  public static String DateToString(Date date, String split, boolean hasTime) 
	  {
			Calendar cal = Calendar.getInstance();
			  
			cal.setTime(date);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DATE);

			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minut = cal.get( Calendar.MINUTE );
			int second = cal.get(Calendar.SECOND);
			String str1,str2,str3,str4,str5;
			if(month < 10)
				str1 = "0"+month;
			else
				str1 = ""+month;
			if(day<10)
				str2 = "0"+day;
			else
				str2 = ""+day;

			if(hour<10)
				str3 = "0"+hour;
			else
				str3 = ""+hour;
			if(minut<10)
				str4 = "0"+minut;
			else
				str4 = ""+minut;
			if(second<10)
				str5 = "0"+second;
			else
				str5 = ""+second;

			//2004-11-16 06:45:54      
			String str = year+split+str1+split+str2;
			if (!hasTime)
				return str;
			str += " "+str3+":"+str4+":"+str5;

			return str;
	  }

}

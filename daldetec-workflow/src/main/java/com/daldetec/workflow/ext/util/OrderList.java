/*
 * An ArrayList that keeps OrderListItem elements sorted by compareValue as they are added,
 * ascending by default or descending when built or set that way. add sends each item to a
 * binary-search insert that probes a middle element and its neighbours until the item fits between
 * them, then inserts it there. Other objects are simply appended.
 */
package com.daldetec.workflow.ext.util;

import java.util.ArrayList;

/**
 * 实现了根据指定字段排序的集合工具类
 * 可以通过OrderListItem的compareValue实现不同的排序规则
 */
public class OrderList extends ArrayList{
    /**
     * Read on every add; changing it does not reorder elements already in the list.
     */
    private boolean isAscending = true;//false为降序，true為升序
    
    public OrderList(){
        super();
    }   
    public OrderList(boolean isAscending){
        super();
        this.isAscending = isAscending;
    }
    
    public boolean isAscending() {
        return isAscending;
    }
    public void setAscending(boolean isAscending) {
        this.isAscending = isAscending;
    }
    public boolean add(Object o) {  
        // Objects that are not OrderListItem go to the end without ordering.
        if(!(o instanceof OrderListItem)){  
            return super.add(o);  
        }  
        OrderListItem temp = (OrderListItem)o;  
        // An empty list has nothing to search, so the first item goes straight in.
        if(this.size()==0){  
            return super.add(temp);  
        }  
        if(isAscending)
            insertBinary(temp);
        else
            insertBinaryDesc(temp);
        return true;  
    }

    /*
     * 此函数是折半插入排序方法 从小到大
     */
    private int insertBinary(OrderListItem temp){  
        int count = 0;
        int index = 0;  
        int star = 0;  
        int end = this.size() - 1;  
        do {  
            // 统计index调用循环的次数  
            count++;  
            index = (star + end) / 2;  
            OrderListItem result = (OrderListItem) this.get(index);  
               
            OrderListItem last = null;  
            if(index>0) last = (OrderListItem) this.get(index-1);  
            OrderListItem next = null;  
            if(index<this.size()-1) next = (OrderListItem) this.get(index+1); 
              
            if(this.compare(temp, result) < 0) {         //temp通过比较，放入左边  
                if(last != null && this.compare(temp, last) < 0) {   //temp 比left 小  
                    end = index;         //将index赋给end  
                    continue;  
                } else if(last==null || this.compare(temp, last) >= 0) {                       //temp >= left  
                    break;  
                }  
            } else {                        //temp通过比较，放入右边  
                // The slot is just after the probed element; next was read before this shift, so
                // it is the element now at index.
                index = index + 1;      //将索引+1，放入右边  
                if(next != null && this.compare(temp,next) >= 0) {   //temp >= next  
                    star = index;        //将index赋给star  
                    continue;  
                } else if(next==null || this.compare(temp,next) < 0) { //temp < right  
                    break;  
                }  
            }  
        } while (count <= this.size());  
        super.add(index, temp);
        return index;
    }
    //从大到小排序
    private int insertBinaryDesc(OrderListItem temp){  
        int count = 0;
        int index = 0;  
        int star = 0;  
        int end = this.size() - 1;  
        do {  
            // 统计index调用循环的次数  
            count++;  
            index = (star + end) / 2;  
            OrderListItem result = (OrderListItem) this.get(index);  
                 
            OrderListItem last = null;  
            if(index>0) last = (OrderListItem) this.get(index-1);  
            OrderListItem next = null;  
            if(index<this.size()-1) next = (OrderListItem) this.get(index+1); 
                
            if(this.compare(temp, result) > 0) {         //temp通过比较，放入左边  
                if(last != null && this.compare(temp, last) <= 0) {   //temp <= left  
                    end = index;         //将index赋给end  
                    continue;  
                } else if(last==null || this.compare(temp, last) > 0) {                       //temp > left  
                    break;  
                }  
            } else {                        //temp通过比较，放入右边  
                index = index + 1;      //将索引+1，放入右边  
                if(next != null && this.compare(temp,next) <= 0) {   //temp <= next  
                    star = index;        //将index赋给star  
                    continue;  
                } else if(next==null || this.compare(temp,next) > 0) { //temp > next  
                    break;  
                }  
            }  
        } while (count <= this.size());  
        super.add(index, temp);
        return index;
    }
    /**
     * Compares compareValue results with < and > rather than subtraction, so extreme int values
     * cannot overflow the sign.
     */
    private int compare(OrderListItem o1, OrderListItem o2){
        if (o1.compareValue() > o2.compareValue()) return 1;
        else if (o1.compareValue() < o2.compareValue()) return -1;
        else return 0;
    }
}

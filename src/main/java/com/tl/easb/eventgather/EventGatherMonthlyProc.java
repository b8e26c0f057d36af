/*
 * Runs a once-a-month event collection over terminals. A monitor loop reads the task configuration
 * every 30 seconds. On the configured day it schedules a timer, and the timer records the run in
 * the database and Redis, then pushes each terminal row with status '01' and non-empty fields into
 * a shared bounded queue. Worker loops drain the queue, ask each terminal for its event set and
 * send a follow-up event query. Static counters and flags shared by all loops decide when a run
 * ends, and the worker that first sees the drained queue after the producer finished writes the
 * final counts once.
 */
package com.tl.easb.eventgather;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.fep.CallMessageUtils;
import com.tl.easb.fep.RxMessage;
import com.tl.easb.fep.UserMessage;
import com.tl.easb.utils.StringUtil;
import com.tl.easb.utils.template.RedisOperation;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class EventGatherMonthlyProc implements PageRunnable{
	static Logger log = Logger.getLogger(EventGatherMonthlyProc.class);
	
	/**
	 * Bounded to 40000 entries, so the producer blocks in put while workers lag behind; the
	 * producer and every worker loop share it.
	 */
	public static final BlockingQueue<String[]> queue = new LinkedBlockingQueue<String[]>(40000);
	
	private static final String PRIX = "EAS.";
	private static final String TASKNAME = "【正式】终端一般事件采集任务";
	private static final String REDISKEY = "EVENTGATHERTASK_REDISKEY";
	private final String taskInfoQuerySql = " select t.AUTOTASK_ID,t.NAME,t.RUN_TIME_DAY,t.RUN_TIME_HOUR,t.RUN_TIME_MINUTE from "+PRIX+"R_AUTOTASK_CONFIG t where t.NAME like '%"+TASKNAME+"%' and rownum=1";
	private final String insertSqlAutoTaskRun = "insert into  "+PRIX+"R_AUTOTASK_RUN     (AUTOTASK_ID,START_EXEC_TIME,IF_BROADCAST,ITEM_TOTAL,DATA_DATE)values(?,?,'00',?,?)";
	private final String insertSqlAutoTaskRunInfo = "insert into  "+PRIX+"R_AUTOTASK_RUN_INFO(AUTOTASK_ID,START_EXEC_TIME,ITEM_TOTAL)values(?,?,?)";
	private final String queryTMNLRunSql = "select t.AREA_CODE,t.TERMINAL_ADDR from "+PRIX+"r_tmnl_run t where t.STATUS_CODE='01' ";
	private final String countTMNLRunSql = "select count(1)CNT from "+PRIX+"r_tmnl_run t where t.STATUS_CODE='01' ";
	private final String updateSqlTaskRun = "update "+PRIX+"R_AUTOTASK_RUN t set t.END_EXEC_TIME=?,t.ITEM_TOTAL=?,t.ITEM_SUCCESS=?,t.ITEM_FAIL=?,t.ONCE_SUCCESS_RATIO=?,t.CYCLE_SUCCESS_RATIO=?,t.ITEM_FINISHED=? where t.AUTOTASK_ID=? and t.START_EXEC_TIME=?";
	private final String updateSqlTaskRunInfo = "update "+PRIX+"R_AUTOTASK_RUN_INFO t set t.END_EXEC_TIME=?,t.END_FLAG=?,t.RUNCOUNT=?,t.ITEM_TOTAL=?,t.ITEM_FINISHED=?,t.FINISH_RATIO=?,t.ITEM_SUCCESS=?,t.SUCCESS_RATIO=? where t.AUTOTASK_ID=? and t.START_EXEC_TIME=?";

	
	/**
	 * Set from the configuration row by shouldStartUp on each check; used as part of the key of
	 * the run rows.
	 */
	private static String taskId = null;
	/**
	 * Start time of the current run as "yyyy-MM-dd HH:mm:ss". Its first 7 characters give the
	 * month that shouldStartUp compares, so together with the Redis copy it allows one run per
	 * month.
	 */
	private static String lastStartTime = null;
	
	/**
	 * Both entry points claim it with getAndSet, so only one caller starts a run; it stays true
	 * until production of that run finishes.
	 */
	private static AtomicBoolean timerSet = new AtomicBoolean(false);
	
	private static Date dataDate = null;
	private static Date startDate = null;
	private static Date endDate = null;
	
	/**
	 * Handed to CallMessageUtils.send with every query; its value when the run ends is stored as
	 * the success count.
	 */
	private static AtomicInteger sendCount = new AtomicInteger(0);
	private static int sendCountInt = 0;
	/**
	 * Terminal total from the count query, including rows later skipped for empty fields; used as
	 * ITEM_TOTAL and as the base of the ratios.
	 */
	private static int queryCount = 0;
	
	// Volatile: set by the timer or the caller's thread, read by the job threads' end check.
	private static volatile boolean mainEnd = false;
	/**
	 * The one worker that wins getAndSet sets it true once per run and then calls onceTaskEnd;
	 * mainEnd true with this still false means the queue is still draining.
	 */
	private static volatile AtomicBoolean subEnd = new AtomicBoolean(false);
	/**
	 * Only the producer thread increments it; the workers' end check compares it with
	 * takeQueueCount.
	 */
	private static volatile int pushQueueCount = 0;
	private static volatile AtomicInteger takeQueueCount = new AtomicInteger(0);
	
	
	
	/**
	 * Never returns. An exception in one pass is logged and the loop goes round again at once,
	 * skipping that pass's 30-second wait.
	 */
	public void mainDaemonStartUp(){
		while(true){
			try {
				List<Date> list = new ArrayList<>(); 
				String dateStr = getNowStr();
				boolean shouldStart = shouldStartUp(dateStr, list);
				if(shouldStart){
					// Only the caller that flips the flag from false schedules a timer, and the
					// flag stays set until the timer task finishes, so later passes on the same
					// day schedule nothing.
					if(!timerSet.getAndSet(true)){
						log.info("一般事件采集任务开始："+getNowStr());
						
						// All run state is reset before scheduling, so the workers' end check
						// can't see the previous run's finished counts.
						sendCount = new AtomicInteger(0);
						queryCount = 0;
						lastStartTime = getNowStr();
						startDate = getDateWithHour(lastStartTime);
						dataDate = getDate(lastStartTime.substring(0, 10));
						sendCountInt = 0;
						mainEnd = false;
						subEnd = new AtomicBoolean(false);
						takeQueueCount = new AtomicInteger(0);
						pushQueueCount = 0;
						
						// A daemon timer thread does not keep the JVM alive. The date from
						// shouldStartUp is the configured run time this month, and java.util.Timer
						// runs the task at once if that time has already passed.
						Timer t = new Timer(true);
						t.schedule(new TimerTask() {
							
							@Override
							public void run() {
								try {
									log.info("一般事件采集任务  timer定时开始："+lastStartTime);
									setStringToREDIS("lastStartTime", lastStartTime);
									log.info("一般事件采集任务  写入缓存结束lastStartTime："+lastStartTime);
									startQueryTMNLAndPushQueue(taskId, lastStartTime);
									log.info("一般事件采集任务  写入缓存结束lastStartTime："+lastStartTime);
								} catch (Exception e) {
									log.error("事件采集任务的timer定时任务运行异常...",e);
								}finally{
									// Set even on failure, so the workers can still close the run
									// once everything that was pushed has been taken.
									mainEnd = true;
									timerSet.getAndSet(false);
								}
								
							}
						}, list.get(0));
						
						
						log.info("一般事件采集任务 设置timer定时结束："+getNowStr());
					}
					
				}
				sleep(30000);
			} catch (Exception e) {
				log.error("事件采集任务的监控线程运行异常，继续运行...",e);
			}
		}
	}
	

	
	/**
	 * Runs a collection at once on the calling thread and blocks until every terminal is queued;
	 * the workers then finish the run as in the timed case.
	 */
	@Override
	public void runInPage(String[] arg){
			// A run already pending, in progress or still draining its queue keeps its counters:
			// this call does nothing.
			if((mainEnd && !subEnd.get()) || timerSet.getAndSet(true)){
				log.error("一般事件采集任务正在运行，手动运行未执行："+getNowStr());
				return;
			}
			try {
				sendCount = new AtomicInteger(0);
				queryCount = 0;
				lastStartTime = getNowStr();
				log.info("一般事件采集任务  手动运行开始："+lastStartTime);
				startDate = getDateWithHour(lastStartTime);
				dataDate = getDate(lastStartTime.substring(0, 10));
				sendCountInt = 0;
				mainEnd = false;
				subEnd = new AtomicBoolean(false);
				takeQueueCount = new AtomicInteger(0);
				pushQueueCount = 0;
				
				setStringToREDIS("lastStartTime", lastStartTime);
				startQueryTMNLAndPushQueue(taskId, lastStartTime);
				log.info("一般事件采集任务  手动运行结束lastStartTime："+lastStartTime);
			} catch (Throwable e) {
				log.error("手动运行事件采集任务异常：", e);
			}finally{
				mainEnd = true;
				timerSet.getAndSet(false);
			}
	}
	
	/**
	 * Called once per run by a worker when the queue is drained; it fixes endDate and the final
	 * send count, then writes them to the run rows and to Redis.
	 */
	private void onceTaskEnd(){
		//do when queue is empty
		String lastEndTime = getNowStr();
		endDate = getDateWithHour(lastEndTime);
		sendCountInt = sendCount.get();
		log.info("一般事件采集任务  更新数据库状态开始"+"taskId:"+taskId+"," 
				+"queryCount:"+queryCount+",lastEndTime:"+lastEndTime+",endDate："+endDate
				+", sendCountInt:"+sendCountInt);
		updateDBendStatus(taskId, lastEndTime, queryCount, sendCountInt);
		log.info("一般事件采集任务  写入缓存开始lastEndTime："+lastEndTime);
		setStringToREDIS("lastEndTime", lastEndTime);
		
		log.info("一般事件采集任务结束："+getNowStr());
		
	}
	
	private void updateDBendStatus(String taskId ,String lastEndTime,int queryCount,int sendCount){
		Connection cnn = null;
		Statement st = null;
		try {
			cnn = DBUtils.getConnection();
			
			//just execute when once task end
					//no terminal gives a ratio of 0
					double preSc = queryCount == 0 ? 0 : 100.0*sendCountInt/queryCount;
					// Both rows are matched on taskId and startDate, the key they were inserted
					// with. Example: queryCount 200 and sendCountInt 150 give preSc 75.0,
					// ITEM_FAIL 50 and ITEM_FINISHED 100.
					DBUtils.executeUpdate(cnn, updateSqlTaskRun, endDate,queryCount,
							sendCountInt,(queryCount-sendCountInt),preSc,preSc,100,taskId,startDate);
					DBUtils.executeUpdate(cnn, updateSqlTaskRunInfo, endDate,"1",1,queryCount,queryCount,
								100,sendCountInt,preSc,taskId,startDate);
			
		} catch (Exception e) {
			log.error("事件采集任务的更新数据库任务状态异常", e);
		}finally{
			DBUtils.close(st);
			DBUtils.close(cnn);
		}
	}
	
	//query all the tmnl and push to queue
	private void startQueryTMNLAndPushQueue(String taskId ,String startTime){
		// Producer for one run: it inserts the run rows, then streams the terminal rows into the
		// queue on the caller's thread.
		Connection cnn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			cnn = DBUtils.getConnection();
			
			// Counts first, so the run rows get ITEM_TOTAL before any terminal is queued; the
			// first result set is closed before ps and rs are reused.
			ps = cnn.prepareStatement(countTMNLRunSql);
			rs = ps.executeQuery();
			int count = 0;
			if(rs.next()){
				count = rs.getInt("CNT");
			}
			DBUtils.close(rs);DBUtils.close(ps);
			
			queryCount = count;
			
			// Both inserts use startDate, the same static value onceTaskEnd later matches in its
			// updates.
			DBUtils.executeUpdate(cnn, insertSqlAutoTaskRun, taskId,startDate,String.valueOf(count),dataDate);
			DBUtils.executeUpdate(cnn, insertSqlAutoTaskRunInfo, taskId,startDate,String.valueOf(count));
			
			ps = cnn.prepareStatement(queryTMNLRunSql);
			rs = ps.executeQuery();
			
			String areaCode = null;
			String tmnlAddr = null;
			while(rs.next()){
				areaCode = rs.getString("AREA_CODE");
				tmnlAddr = rs.getString("TERMINAL_ADDR");
				// Skipped rows stay in queryCount but are never queued, which is why the end check
				// uses pushQueueCount and not queryCount.
				if(StringUtil.isEmpty(tmnlAddr) || StringUtil.isEmpty(areaCode)){continue;}
				
				if(queue.size() % 2000 == 0){
					log.info("eventGatherMonthly task queue size:"+queue.size());
				}
				// Only a successful put is counted, so a terminal dropped after failed retries is
				// never waited for.
				if(queuePut(new String[]{areaCode, tmnlAddr},-1)){
					pushQueueCount ++;
				}
			}
		} catch (Exception e) {
			log.error("插入任务开始信息，或者查询终端信息push到队列时，出现错误...",e);
		}finally{
			DBUtils.close(cnn, ps, rs);
		}
	}
	
	/**
	 * Turns a "yyyy-MM-dd" string into a date-only SQL Date for DATA_DATE; a parse error gives
	 * null.
	 */
	private Date getDate(String dateStr){
		try {
			return new Date(new SimpleDateFormat("yyyy-MM-dd").parse(dateStr).getTime());
		} catch (ParseException e) {
			log.error("获得dataDate出现错误...",e);
			return null;
		}
	}
	
	private Date getDateWithHour(String dateStr){
		try {
			return new Date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr).getTime());
		} catch (ParseException e) {
			log.error("获得startDate出现错误...",e);
		}
		return null;
	}
	
	/**
	 * Same pattern that getDateWithHour parses, so the start and end strings stored here convert
	 * back to dates.
	 */
	private String getNowStr(){
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * Reads one field of the REDISKEY hash; an empty value or a Redis error gives null.
	 */
	private String getStringFromREDIS(final String field){
		
		return RedisOperation.runWithJedis(new RedisOperation.ActionWithRet<String>() {
			@Override
			public String doWithJedis(Jedis jedis) {
				try {
					String value = jedis.hget(REDISKEY, field);
					if(StringUtil.isEmpty(value)){value=null;}
					return value;
				} catch (Exception e) {
					log.error("get redis cach error ..."+REDISKEY,e);
				}
				return null;
			}
		});
		
	}
	/**
	 * Writes one field of the same hash; errors are logged and not thrown.
	 */
	private void setStringToREDIS(final String field ,final String nowStr){
		
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			@Override
			public void doWithJedis(Jedis jedis) {
				try {
					jedis.hset(REDISKEY, field, nowStr);
				} catch (Exception e) {
					log.error("set redis cach error ..."+REDISKEY,e);
				}
			}
		});
	}
	
	/**
	 * Reads the first configuration row whose NAME contains TASKNAME and sets taskId from it. When
	 * a run is due, adds the configured run time in the current month to list and returns true;
	 * any error returns false.
	 */
	private boolean shouldStartUp(String dateStr, List<Date> list){
		Connection cnn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			cnn = DBUtils.getConnection();
			st = cnn.createStatement();
			rs = st.executeQuery(taskInfoQuerySql);
			if(!rs.next()){
				return false;
			}else{
				
				taskId = rs.getString("AUTOTASK_ID");
				String day = rs.getString("RUN_TIME_DAY");
				String hour = rs.getString("RUN_TIME_HOUR");
				String minute = rs.getString("RUN_TIME_MINUTE");
				
				if(StringUtil.isEmpty(day) || StringUtil.isEmpty(hour)
						|| StringUtil.isEmpty(minute) || StringUtil.isEmpty(taskId)){
					log.error("!!!!!!task day , hour or minute is null :"+rs.getString("NAME"));
					return false;
				}
				
				// Any run of this task that ended this month or later means this month is done.
				String dbEndTime = getDbEndTime(dateStr.substring(0, 7), taskId);
				if(!StringUtil.isEmpty(dbEndTime)){
					//when DB-time means this month task is done 
					return false;
				}else{//DB-time is null
					// Compares the configured day string with today's two-digit day, so a run
					// starts only on that calendar day.
					if(!day.equals(dateStr.substring(8, 10))){
						return false;
					}
					
					// Keeps the later of the Redis copy and the in-memory start time. After a
					// restart the last run is still known through Redis, and an older Redis value
					// can't hide a newer local one.
					String startTime = getStringFromREDIS("lastStartTime");
					if(startTime!=null && lastStartTime!=null && startTime.compareTo(lastStartTime)<0){
						startTime = lastStartTime;
					}
					if(startTime == null){startTime = lastStartTime;}
					
					// Neither Redis nor memory knows a run, so one is scheduled.
					if(startTime == null){//only for once when main started 
						list.add(getDate(dateStr, day, hour, minute));
						return true;
					}else if(startTime!=null && startTime.substring(0, 7).compareTo(dateStr.substring(0, 7))<0){//first in this month
						
						list.add(getDate(dateStr, day, hour, minute));
						return true;
					}else{//done for this month 
						return false;
					}
				}
				
			}
		} catch (Exception e) {
			log.error("!!!!!!!!!!!get task info error !!!!!!!!!!",e);
			return false;
		} finally{
			DBUtils.close(rs);
			DBUtils.close(st);
			DBUtils.close(cnn);
		}
		
	}
	
	/**
	 * Pads to two digits for the time pattern: "7" becomes "07", "12" is unchanged, and null gives
	 * "0".
	 */
	private String addZero(String str){
		if(str == null){return "0";}
		if(str.length() < 2){return "0"+str;}
		return str;
	}
	
	/**
	 * Builds this month's run time from the current "yyyy-MM" prefix; for example, day "5", hour
	 * "8" and minute "30" give "yyyy-MM-05 08:30:00". A parse error gives null.
	 */
	private Date getDate(String dateStr, String day, String hour, String minute){
		Date date= null;
		try {
			date = new Date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(dateStr.substring(0, 7)+"-"+addZero(day)+" "+addZero(hour)+":"+addZero(minute)+":00").getTime());
		} catch (ParseException e) {
			log.error("!!!!!!!!!!!get date from task info error !!!!!!!!!!",e);
		}
		
		return date;
	}
	
	/**
	 * Returns END_EXEC_TIME of any run of this task that ended on or after the first day of the
	 * given "yyyy-MM" month, or null when there is none or the query fails.
	 */
	private String getDbEndTime(String month, String taskId){
		
		Connection cnn = null;
		String sql = " select T.END_EXEC_TIME from "+PRIX+"R_AUTOTASK_RUN t where t.AUTOTASK_ID= ?"
				+" and end_exec_time>=to_date(?,'yyyy-mm') and rownum=1";
		
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			
			cnn = DBUtils.getConnection();
			st = cnn.prepareStatement(sql);
			st.setString(1, taskId);
			st.setString(2, month);
			rs = st.executeQuery();
			if(!rs.next()){
				return null;
			}else{
				return rs.getString("END_EXEC_TIME");
			}
			
		} catch (Exception e) {
			log.error("!!!!!!!!!!!get task run END_EXEC_TIME error !!!!!!!!!!",e);
		}finally{
			DBUtils.close(rs);
			DBUtils.close(st);
			DBUtils.close(cnn);
		}
		return null;
	}
	
	
	private void sleep(int millis){
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			log.error("事件采集任务的线程休眠中出现异常",e);
		}
	}
	
	/**
	 * Retries by recursion when interrupted. Called with -1, it tries up to five times (putTimes 0
	 * to 4) and returns false on the call after that; put blocks while the queue holds 40000
	 * entries.
	 */
	private boolean queuePut(String[] tmnl , int putTimes){
		try {
			putTimes ++ ;
			if(putTimes >= 5){
				log.error("终端信息put到队列时，出现错误...已经尝试put 5次，停止put");
				return false;
			}
			queue.put(tmnl);
			return true;
		} catch (InterruptedException e) {
			log.error("终端信息put到队列时，出现错误...继续put它",e);
			return queuePut(tmnl, putTimes);
		}
	}
	
	
	/**
	 * Worker loop that never returns; several threads can run it on the shared queue.
	 */
	public void jobDaemonStartUp(){
		String[] info = null;
		while(true){
			try {
				info = queue.poll();
				if(info == null){
					/**
					 * whether the app reach to end
					 */
					if(mainEnd && takeQueueCount.get() == pushQueueCount){
						if(!subEnd.getAndSet(true)){
							onceTaskEnd();
						}
					}
					sleep(10*1000);
					continue;
				}
				
				// A null or short result skips the terminal, and the finally block still counts it
				// as taken.
				String[] eventSet = getEventSet(info[0], info[1]);
				if(eventSet == null || eventSet.length < 2){continue;}
				
				// Counts '1' bits in the two bit strings; their difference sets the end index of
				// the follow-up query.
				int allAvail = calCount(eventSet[0]);
				int important = calCount(eventSet[1]);
				int noneImportant = allAvail - important;
				
				
				try {
					// Sends event object code 2 over indexes 0 to noneImportant-1; for example, 80
					// set bits with none important give 0 to 79.
					callERCQuery(info[0], info[1], 2, 0, noneImportant-1);
				} catch (Exception e) {
					log.error("事件召测第二步，出现异常：areaCode:"+info[0]+" tmnlAddr:"+info[1]);
				}
				
			} catch (Exception e) {
				log.error("取队列发送到前置的多线程方法，出现异常,继续运行....",e);
			} finally {
				// Counted once the terminal is done, also when its query fails, so the run
				// ends only after its last send.
				if(info != null){takeQueueCount.getAndAdd(1);}
			}
		}
		
	}

	/**
	 * Counts '1' characters: null gives 0 and "10110" gives 3.
	 */
	private int calCount(String zeroOne){
		
		int count = 0;
		
		if(zeroOne == null){return count;}
		
		for (int i = 0 ; i < zeroOne.length(); i++) {
			if(zeroOne.charAt(i) == '1'){
				count ++;
			}
		}
		return count;
	}

	private void callERCQuery(String areaCode,String tmnlAddr,
            int eventObjCode,int startIndex,int endIndex) throws Exception{
        CallMessageUtils.send(areaCode,tmnlAddr,eventObjCode,startIndex,endIndex,"eventGatherMonthly",sendCount,false);
    }
	
	/**
	 * Queries the terminal synchronously and takes the data of the last reply message as hex. It
	 * keeps the last 256 hex characters and then the first 96 of those, converts them to bits and
	 * returns the first 80 bits and the first impBitCnt bits. No reply, no data or an exception
	 * gives null.
	 */
	private String[] getEventSet(String areaCode,String tmnlAddr){
		
		try {
			RxMessage msg = CallMessageUtils.callInService(areaCode, tmnlAddr, 3, 67, null);
			if(msg != null){
				List<UserMessage> msgList = msg.getMsgs();
	            String result = null;
	            UserMessage userMessage = null;
	            if(msgList!=null&&msgList.size()>0 ){
	            	
	                userMessage = msgList.get(msgList.size()-1); 
	                if(userMessage.getData() == null){return null;}
	                
	                result = Helper.byteToHex(userMessage.getData()).toString();
	                result=result.substring(result.length()-256);
	                
	                result=result.substring(0,96);
	                int impBitCnt = 0;
	                if(97 == result.length()){impBitCnt = 40;}
	                else if(9 == result.length() || 25 == result.length() || 41 == result.length() 
	                		|| 57 == result.length() || 73 == result.length()){impBitCnt = 8;}
	                else if(17 == result.length()){impBitCnt = 16;}
	                else if(33 == result.length()){impBitCnt = 24;}
	                else if(49 == result.length()){impBitCnt = 32;}
	                else if(65 == result.length()){impBitCnt = 40;}
	                else if(81 == result.length()){impBitCnt = 48;}
	                int allBitCnt = 80;
	                if(result!=null){
	                	
	                	String allBits = Helper.hex2binary(result, allBitCnt/4);
	                	
	                	return new String[]{allBits.substring(0, allBitCnt),allBits.substring(0,impBitCnt)};
	                	
	                }
	            }
			}
		} catch (Exception e) {
			log.error("出现异常：areaCode:"+areaCode+" tmnlAddr:"+tmnlAddr+",一般事件采集任务，测试时间。。。",e);
		}
		
		return null;
	}
	
	
}

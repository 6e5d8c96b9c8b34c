/*
 * Runs a Quartz job once a minute that marks each processed, not yet checked DocumentInfo as
 * IN_LIST or NO_LIST, depending on whether a CanhotoLista row matches its cnpj and number. startup
 * creates the scheduler and puts the EntityManagerFactory into the job's JobDataMap. execute reads
 * the factory back on each run, checks each document against the list and commits the changes.
 */
package br.com.ixdeno.ttiged.jobs;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.ttiged.persistence.DocumentInfo;

import java.util.List;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Quartz never runs two executions of this job at once, so a run that outlasts a minute is not
 * overlapped by the next one.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class CheckCanhotoJob implements Job {
    private EntityManagerFactory emfact;
    
    /**
     * emfact is stored as given in the job data and is cast to EntityManagerFactory only in
     * execute; any scheduler error here is logged and swallowed.
     */
    public static void startup(Object emfact) {
        try {
            SchedulerFactory schedFact = new StdSchedulerFactory();
            Scheduler sched = schedFact.getScheduler();
            sched.start();
            JobDataMap mapdata = new JobDataMap();
            mapdata.put("emfact", emfact);
            JobDetail job = JobBuilder.newJob(CheckCanhotoJob.class).withIdentity("check_canhoto_list").usingJobData(mapdata).build();
            // Quartz cron fields are seconds, minutes, hours, day, month and weekday: second 0,
            // every minute from minute 0, hours 0 to 23. The job therefore fires at 10:00:00, then
            // 10:01:00, and so on.
            CronTrigger trigger = TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule("0 0/1 0-23 * * ?")).build();
            sched.scheduleJob(job, trigger);
        } catch (Exception e) {
            MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
        }
    }
    
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        MyLogger.getLog().info("checking canhotos list...");
        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        emfact = (EntityManagerFactory) dataMap.get("emfact");
        EntityManager em = emfact.createEntityManager();
        // closed after each run, also when it fails
        try {
            // Only documents that are both NO_CHECK and PROCESSADO are picked. After a run each
            // one is IN_LIST or NO_LIST, so it drops out of later queries.
            Query q = em.createQuery("select d from DocumentInfo as d where d.checkstatus = :s and d.status = :rec");
            q.setParameter("s", DocumentInfo.CHECK_STATUS.NO_CHECK);
            q.setParameter("rec", DocumentInfo.DOC_STATUS.PROCESSADO);
            List documents = q.getResultList();
            for (Object object : documents) {
                if (object instanceof DocumentInfo) {
                    DocumentInfo doc = (DocumentInfo) object;
                    Query listquery = em.createQuery("select l from CanhotoLista as l where l.cnpj = :cnpj and l.numero = :numero");
                    listquery.setParameter("cnpj", doc.getCnpj());
                    // The long document number is narrowed to int before binding, so only its low
                    // 32 bits are compared.
                    listquery.setParameter("numero", (int) doc.getNumber());
                    if (listquery.getResultList().isEmpty()) {
                        doc.setCheckstatus(DocumentInfo.CHECK_STATUS.NO_LIST);
                    } else {
                        doc.setCheckstatus(DocumentInfo.CHECK_STATUS.IN_LIST);
                    }
                    // Each document is committed in its own transaction, so a failure partway
                    // through keeps the checks already committed.
                    EntityTransaction t = em.getTransaction();
                    t.begin();
                    em.persist(doc);
                    t.commit();
                }
            }
            // A final flush inside a transaction writes anything still pending after the loop.
            EntityTransaction t = em.getTransaction();
            t.begin();
            em.flush();
            t.commit();
        } finally {
            em.close();
        }
    }
    
    public static void main(String args[]) {
        try {
            startup(new Integer(2));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

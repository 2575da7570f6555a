/*
 * Assigns formatted serial numbers to the serial-number fields of a record that has no id yet, and
 * resets the per-field counters on a daily, monthly or yearly cycle. fillSerialNumber runs
 * parseFormatter for each such field. parseFormatter takes the next counter value from
 * SerialNumberGenerator and replaces each {…} placeholder in the field's formula through
 * handleVariable. reset() sets the shared volatile reseting flag while it zeroes counters, and
 * parseFormatter waits in one-second sleeps until the flag clears, so no number is drawn while a
 * reset is running.
 */
package com.dravovel.program.service.serialnumber;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;

import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.metadata.manage.field.extra.ResetCycleEnum;
import com.dravovel.metadata.manage.field.extra.SerialNumberExtra;
import com.dravovel.persistence.manage.Record;
import com.dravovel.system.exceptions.SerialNumberException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class SerialNumberService {

    /**
     * Shared between reset() and parseFormatter; volatile so that a thread waiting to generate
     * sees the change made by the resetting thread.
     */
    private volatile boolean reseting=false;

    /**
     * Non-greedy, so "{a}-{b}" yields two placeholders, a and b, rather than one spanning both.
     */
    private static final Pattern pattern = Pattern.compile("\\{(.*?)\\}");

    private static final String TIMESTAMP="TIMESTAMP";

    /**
     * Matches a placeholder made only of asterisks; its length sets the generated id length, so
     * {******} gives six characters.
     */
    private static final String UUID="^\\*+$";

    /**
     * Matches a placeholder made only of zeros; its length is the minimum zero-padded width of the
     * counter.
     */
    private static final String INCRE="^0+$";

    @Resource
    SerialNumberGenerator serialNumberGenerator;

    public void fillSerialNumber(Record record){
        // A record that already has an id keeps the serial numbers it holds.
        if(record.id()!=null){
            return ;
        }
        record.getEntity().getFields().stream()
                .filter(field -> field.getFieldType()== FieldTypeManage.SERIALNUMBER)
                .forEach(field -> {
                    record.setString(field.getName(),parseFormatter(record,field));
                });
    }

    public void reset(){
        reseting=true;
        try {
        // Both day values are read once, before the loop, so every field is judged against the
        // same day.
        int DAY_OF_MONTH=DateUtil.dayOfMonth(new Date()),
                DAY_OF_YEAR=DateUtil.dayOfYear(new Date());
        MetadataHelper.getEntities()
                .forEach(entity ->
                        entity.getFields().stream()
                                .filter(this::effectiveResetSerialNumberField)
                                .forEach(field -> {
                                    ResetCycleEnum resetCycle=field.getSerialNumberExtra().getResetCycle();
                                    boolean reset=false;
                                    switch (resetCycle){
                                        case DAY:
                                            reset=true;
                                            break;
                                        case MONTH:
                                            // Monthly counters reset only when this runs on the
                                            // first day of a month, and yearly ones only on the
                                            // first day of the year.
                                            reset=DAY_OF_MONTH==1;
                                            break;
                                        case YEAR:
                                            reset=DAY_OF_YEAR==1;
                                            break;
                                        // Any other cycle value leaves the counter untouched.
                                        default:
                                            break;
                                    }
                                    if(reset){
                                        reset(field);
                                    }
                                })
                );
        } finally {
            // Cleared in finally so that a failure during reset cannot leave parseFormatter
            // waiting.
            reseting=false;
        }
    }

    public void reset(Field field){
        // Sets this field's counter back to 0.
        serialNumberGenerator.reset(field,0);
    }


    /**
     * 解析格式方法
     * @param record
     * @param field
     * @return
     */
    private  String parseFormatter(Record record,Field field) {
        while(reseting){
            try {
                Thread.sleep(1000);
            }catch (Exception e){
                Thread.currentThread().interrupt();
            }
        }
        SerialNumberExtra serialNumberExtra= field.getSerialNumberExtra();
        if (serialNumberExtra == null) {
            throw new SerialNumberException("There is no valid serial number configuration");
        }
        // Drawn once per field on each call, even if the formula holds no zero placeholder.
        Long nextNumber=serialNumberGenerator.generate(field);
        Matcher matcher = pattern.matcher(serialNumberExtra.getFormula());
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String variable = matcher.group(1);
            String replacement=handleVariable(record,variable,nextNumber);
            // quoteReplacement stops a $ or \ in a field value from being read as a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 处理变量的方法
     * @param variable
     * @return
     */
    private static String handleVariable(Record record,String variable,Long nextNumber) {
        Entity entity=record.getEntity();
        // The checks run in this order, so a field named TIMESTAMP, or one named only with
        // asterisks, never resolves to its field value.
        if(TIMESTAMP.equalsIgnoreCase(variable)){
            return System.currentTimeMillis()+"";
        }
        else if(variable.matches(UUID)){
            int length = variable.length();
            return IdUtil.nanoId(length);
        }
        else if(entity.containField(variable)){
            return  record.getDisplayValue(entity.getField(variable))+"";
        }
        else if (variable.matches(INCRE)) {
            int length = variable.length();
            // With {0000} and 7 the result is 0007, while 12345 is printed in full, because the
            // width is only a minimum.
            return String.format("%0" + length + "d", nextNumber);
        }
        else{
            try {
                // Any text left over is tried as a date pattern, such as yyyyMMdd, and formatted
                // with the current time.
                SimpleDateFormat dateFormat=new SimpleDateFormat(variable);
                Date now = new Date();
                return dateFormat.format(now);
            }
            catch (IllegalArgumentException ee){
                // An invalid pattern keeps the placeholder as written, braces included.
                return "{"+variable+"}";
            }
        }

    }

    /**
     * Only serial-number fields with a configured reset cycle take part in the scheduled reset.
     */
    private boolean effectiveResetSerialNumberField(Field field){
        return field.getFieldType()==FieldTypeManage.SERIALNUMBER
                &&field.getSerialNumberExtra()!=null
                &&field.getSerialNumberExtra().getResetCycle()!=null;
    }
}

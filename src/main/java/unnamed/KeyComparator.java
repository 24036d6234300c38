package unnamed;

//используется для сравнения двух объектов ImageTable согласно значению "ключей" записей
class KeyComparator extends ValueComparator {
    KeyComparator() {
        //пустое тело конструктора
    }
  //сравниваем значения ключей двух записей
  public int compare(Object s1, Object s2) {
    //s1 и s2 - это ImageTable
    return compareLongs(((ImageTable)s1).createdTime, ((ImageTable)s2).createdTime);
  }
}

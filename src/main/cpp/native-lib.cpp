// NodeBridge's JNI glue: sets variables in the process environment that node inherits, and
// hands NodeBridge.startNode's arguments to node::Start as its argv.
#include <jni.h>

#include <cstdlib>
#include <cstring>
#include <string>
#include <vector>

namespace node {
int Start(int argc, char *argv[]);
}

extern "C" JNIEXPORT void JNICALL
Java_com_fenbevia_app_NodeBridge_setEnv(JNIEnv *env, jclass, jstring key, jstring value) {
  const char *k = env->GetStringUTFChars(key, nullptr);
  const char *v = env->GetStringUTFChars(value, nullptr);
  setenv(k, v, 1);
  env->ReleaseStringUTFChars(key, k);
  env->ReleaseStringUTFChars(value, v);
}

extern "C" JNIEXPORT jint JNICALL
Java_com_fenbevia_app_NodeBridge_startNode(JNIEnv *env, jclass, jobjectArray args) {
  jsize argc = env->GetArrayLength(args);
  std::vector<std::string> strings;
  size_t size = 0;
  for (jsize i = 0; i < argc; i++) {
    jstring s = (jstring) env->GetObjectArrayElement(args, i);
    const char *c = env->GetStringUTFChars(s, nullptr);
    strings.emplace_back(c);
    size += strings.back().size() + 1;
    env->ReleaseStringUTFChars(s, c);
    env->DeleteLocalRef(s);
  }
  // node expects argv in one contiguous block, as a process gets it
  std::vector<char> block(size);
  std::vector<char *> argv;
  char *p = block.data();
  for (const std::string &s : strings) {
    memcpy(p, s.c_str(), s.size() + 1);
    argv.push_back(p);
    p += s.size() + 1;
  }
  argv.push_back(nullptr);
  return node::Start(argc, argv.data());
}
